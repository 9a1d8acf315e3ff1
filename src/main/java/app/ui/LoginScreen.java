/*
 * Runs the login screen: it paints the form, reads keys and touches, starts the login and turns
 * the server's reply or error into state on the shared GameCanvas. Pressing OK with a non-empty
 * account and password creates and starts a LoginClient. login() then reads that task's status and
 * either sends request 59 through NetClient, with this screen as listener, or shows the task's
 * description as error 11. parseResponse checks the reply, stores the server list on the canvas on
 * success, and otherwise sets game.loginError, which drawError turns into a message. loadImages
 * must run before paint, because paint reads barImage's size.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import prirevel.GameCanvas;
import prirevel.Prirevel;

import app.core.api.ActionListener;
import app.core.api.LoginClient;
import app.core.api.NetMessage;
import app.draw.ScreenDrawer;
import app.protocol.NetClient;
import app.protocol.ProtocolCodes;
import app.storage.RecordStore;

public class LoginScreen implements ActionListener
{
  /**
   * Parallel arrays filled by parseResponse: index i of names, urls, paths, hosts and versions
   * describes the same server entry, and versionCount is their shared length.
   */
  private String[] names = null;
  private String[] urls = null;
  private int versionCount = 0;
  private String[] paths = null;
  private String[] hosts = null;
  private int[] versions = null;
  private boolean requesting = false;
  private GameCanvas game;
  private int originX = 0;
  private int originY = 0;
  private Image barImage = null;
  private Image buttonImage = null;
  private Image titleImage = null;
  private int failCount = 0;
  private int textColor = 16775065;
  /**
   * Holds the text of record 3 from the login store; a saved password is restored only when this
   * reads exactly "true".
   */
  private String rememberFlag = "true";
  /**
   * Frames left before visible messages are cleared. Each message shown takes one off per paint,
   * so with both messages up it runs out after 15 frames instead of 30.
   */
  public int messageTimer = 30;
  /**
   * Set when OK is pressed with an empty or missing account or password; drawIncomplete runs while
   * it is true.
   */
  private boolean showMessage = false;
  /**
   * Replaced by a new LoginClient on every valid OK press; login() does nothing while this is
   * still null.
   */
  private LoginClient loginTask = null;

  private StringBuffer buffer = null;
  public LoginScreen(GameCanvas g)
  {
    this.game = g;
  }

  /**
   * Only drops the image references; loadImages has to run again before the next paint, since
   * paint reads barImage's width and height.
   */
  public void releaseImages()
  {
    this.barImage = null;
    this.buttonImage = null;
    this.titleImage = null;
  }

  /**
   * Clears the canvas reference as well, so after this the screen must not be painted or sent
   * keys, because almost every method reads game.
   */
  public void release() {
    this.game = null;
    this.names = null;
    this.urls = null;
    this.paths = null;
    this.hosts = null;
    this.versions = null;
    this.rememberFlag = null;
    System.gc();
  }

  /**
   * Draws the message panel with a one-line prompt for missing input, 4,56 from the origin plus an
   * inner offset of 9,6.
   */
  private void drawIncomplete(Graphics g) {
    int x = this.originX + 4;
    int y = this.originY + 56;
    int dx = 9;
    int dy = 6;

    ScreenDrawer.getInstance().drawPanel(g);
    ScreenDrawer.getInstance().drawText(g, "请输入完整信息", x + dx, y + dy, this.textColor, 20);
  }

  private void drawError(Graphics g) {
    int x = this.originX + 4;
    int y = this.originY + 56;
    int dx = 9;
    int dy = 8;
    String s;
    ScreenDrawer.getInstance().drawPanel(g);
    // Turns game.loginError into text. 0 comes from onError, 2, 3 and 9 from failed replies, 10
    // from an upgrade reply, 11 from the LoginClient description and 13 is set only in
    // parseResponse. A code with no case here draws just the empty panel.
    switch (this.game.loginError) {
    case 0:
      ScreenDrawer.getInstance().drawText(g, "处理错误", x + dx, y + dy, this.textColor, 20);

      break;
    case 2:
      ScreenDrawer.getInstance().drawText(g, "密码错误", x + dx, y + dy, this.textColor, 20);

      break;
    case 3:
      ScreenDrawer.getInstance().drawText(g, "用户名或密码错", x + dx, y + dy, this.textColor, 20);

      // The last character is drawn on a second line, 10 pixels below the first.
      s = "误";
      ScreenDrawer.getInstance().drawText(g, s, x + dx, y + dy + 10, this.textColor, 20);

      break;
    case 9:
      ScreenDrawer.getInstance().drawText(g, "该账号正在使用", x + dx, y + dy, this.textColor, 20);

      break;
    case 10:
      ScreenDrawer.getInstance().drawText(g, "按OK键升级新版", x + dx, y + dy, this.textColor, 20);

      break;
    case 11:
      // Codes 11 and 12 leave the panel empty when their text is null.
      if (this.game.loginErrorText != null) {
        String msg = this.game.loginErrorText;
        ScreenDrawer.getInstance().drawText(g, msg, x + dx, y + dy, this.textColor, 20);

      }

      break;
    case 12:
      if (this.game.userId != null) {
        String msg = this.game.userId;
        ScreenDrawer.getInstance().drawText(g, "您的ID号:", x + dx, y + dy, this.textColor, 20);

        ScreenDrawer.getInstance().drawText(g, msg, x + dx, y + dy + 15, this.textColor, 20);

      }

      break;
    case 13:
      ScreenDrawer.getInstance().drawText(g, "您的游戏需要", x + dx, y + dy - 2, this.textColor, 20);

      ScreenDrawer.getInstance().drawText(g, "运行百宝箱版本", x + dx, y + dy + 10 + 3, this.textColor, 20);

    }
  }

  /**
   * Draws the account as typed at (32,52) and the masked password at (32,95), both offset by the
   * origin.
   */
  private void drawPassword(Graphics g)
  {
    g.setClip(0, 0, 128, 160);
    g.setColor(16775065);
    int accx = 32;
    int accy = 52;
    int pwdx = 32;
    int pwdy = 95;
    if (this.game.account != null) {
      g.drawString(this.game.account, this.originX + accx, this.originY + accy, 
        20);
    }
    if (this.game.password != null) {
      // The password is shown masked, one '*' per character
      int l = this.game.password.length();
      // For a password "abc" this builds "***".
      StringBuffer sb = new StringBuffer(l);
      for (int i = 0; i < l; i++) {
        sb.insert(i, "*");
      }
      if (sb != null)
        g.drawString(sb.toString(), this.originX + pwdx, this.originY + pwdy, 
          20);
    }
  }

  private void drawLabels(Graphics g)
  {
    int accx = 30;
    int accy = 34;
    int pwdx = 30;
    int pwdy = 75;
    g.setClip(0, 0, 128, 160);

    ScreenDrawer.getInstance().drawText(g, "输入帐号:", this.originX + accx, this.originY + accy, this.textColor, 20);

    ScreenDrawer.getInstance().drawText(g, "输入密码:", this.originX + pwdx, this.originY + pwdy, this.textColor, 20);
  }

  /**
   * Three touch boxes in a row, each spanning 30 by 20 pixels with exclusive bounds, stand in for
   * the -6, 8 and -7 keys. Each box sets its canvas flag before the key runs, so drawFrames can
   * outline it; a touch at exactly x=50 misses the first box.
   */
  public void pointerPressed(int x, int y)
  {
    if ((x > 50) && (x < 80) && (y > 231) && (y < 251)) {
      this.game.leftSoftKeyDown = true;
      keyPressed(-6);
    }
    if ((x > 105) && (x < 135) && (y > 231) && (y < 251)) {
      this.game.centerKeyDown = true;
      keyPressed(8);
    }
    if ((x > 160) && (x < 190) && (y > 231) && (y < 251)) {
      this.game.rightSoftKeyDown = true;
      keyPressed(-7);
    }
  }

  /**
   * A flag is cleared only when the release lands in the same box, so a release elsewhere leaves
   * the flag set and its outline drawn.
   */
  public void pointerReleased(int x, int y) {
    if ((x > 50) && (x < 80) && (y > 231) && (y < 251)) {
      this.game.leftSoftKeyDown = false;
    }
    if ((x > 105) && (x < 135) && (y > 231) && (y < 251)) {
      this.game.centerKeyDown = false;
    }
    if ((x > 160) && (x < 190) && (y > 231) && (y < 251))
      this.game.rightSoftKeyDown = false;
  }

  /**
   * Status 0 from the task means it succeeded, and the account and password are sent with request
   * 59 together with the strings "1.2.20" and "3". Any other status shows the task's description
   * as error 11 and hides the waiting indicator.
   */
  public void login()
  {
    if (this.loginTask != null) {
      if (this.loginTask.getStatus() == 0) {
        NetClient.getInstance().sendRequest(59, this.game.account, this.game.password, "1.2.20", "3", null, null, this);
      }
      else
      {
        this.game.loginErrorText = this.loginTask.getDescription();
        this.game.loginErrorVisible = true;
        this.game.loginError = 11;
        this.game.hideWaiting();
      }
    }
  }

  /**
   * Every error code becomes loginError 0; the code argument itself is not used.
   */
  public void onError(int code) {
    this.game.loginErrorVisible = true;
    this.game.loginError = 0;
    this.game.hideWaiting();
  }

  public void loadImages() {
    this.titleImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");

    this.barImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");

    this.buttonImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");

    this.originX = 0;
    this.originY = 0;
  }

  /**
   * Draws the form first and the message overlays after, so messages sit on top. The touch
   * outlines are drawn last so they cover everything.
   */
  public void paint(Graphics g)
  {
    int barCols = 3;
    int barWidth = this.barImage.getWidth();
    int barHeight = this.barImage.getHeight();
    int barCapHeight = 16;
    int barMinHeight = 52;
    int barMaxHeight = 96;
    int barMinWidth = 40;

    ScreenDrawer.getInstance().drawTitleBar(g, this.titleImage, "登　录", 8, 16775065, 20);

    // The bar image is cut into three equal columns; barWidth / barCols is the width of one cell.
    ScreenDrawer.getInstance().drawRepeatedRows(g, this.barImage, 2, this.originX + barCapHeight, this.originY + barMinHeight, barMaxHeight, barWidth / barCols, barHeight, barMinWidth);

    ScreenDrawer.getInstance().drawIndicators(g, this.buttonImage, 128, 160, 6, 0, 2, 3, 3, 0);

    drawLabels(g);

    drawPassword(g);

    if (this.showMessage) {
      drawIncomplete(g);
      this.messageTimer -= 1;
    }

    if (this.game.loginErrorVisible) {
      drawError(g);
      this.messageTimer -= 1;
    }
    // Both messages are cleared together and the timer goes back to 30 for the next one.
    if (this.messageTimer <= 0) {
      this.showMessage = false;
      this.game.loginErrorVisible = false;
      this.messageTimer = 30;
    }
    drawFrames(g);
  }

  /**
   * Outlines use the same boxes as pointerPressed, so a held touch shows exactly where it
   * registered.
   */
  private void drawFrames(Graphics g) {
    g.setClip(0, 0, 128, 160);
    if (this.game.leftSoftKeyDown) {
      g.setColor(15311384);
      g.drawRect(50, 231, 30, 20);
    }
    if (this.game.centerKeyDown) {
      g.setColor(15311384);
      g.drawRect(105, 231, 30, 20);
    }
    if (this.game.rightSoftKeyDown) {
      g.setColor(15311384);
      g.drawRect(160, 231, 30, 20);
    }
  }

  /**
   * -7 goes back, -6 switches to screen 2, and 8 or -23 is OK.
   */
  private void handleKey(int rawKey) {
    if (rawKey == -7) {
      this.game.goBack();
    } else if ((rawKey == 8) || (rawKey == -23)) {
      this.requesting = false;
      // Both fields must be non-null and non-empty; otherwise only the incomplete-input message is
      // raised.
      if ((this.game.account != null) && (!this.game.account.equals("")) && (this.game.password != null) && (!this.game.password.equals(""))) {
        this.game.setStatus("正在发送登陆信息");
        this.game.showWaiting();
        // A fresh task is built per attempt; login() later reads this task's status to decide what
        // to send.
        this.loginTask = new LoginClient(this.game, 1);

        this.loginTask.setAccount(this.game.account, this.game.password);

        this.loginTask.start();
      } else {
        this.showMessage = true;
      }
    } else if (rawKey == -6) {
      this.game.switchScreen(2);
    }
  }

  /**
   * Restores saved login data: record 1 is the account, record 3 the remember flag and record 2
   * the password. Any exception from the store or the decoding is swallowed, leaving whatever
   * fields were already set.
   */
  public void loadRecord()
  {
    try {
      RecordStore rs = new RecordStore();
      rs.open("record_login");
      if (rs.count() > 0) {
        byte[] user = rs.read(1);
        this.game.account = new String(user, "UTF-8");
        byte[] rememberBuff = rs.read(3);
        this.rememberFlag = new String(rememberBuff, "UTF-8");
        // rememberPassword is only ever set to true here, so a true value already on the canvas
        // stays even when the stored flag is not "true".
        if (this.rememberFlag.equals("true")) this.game.rememberPassword = true;
        if (this.game.rememberPassword) {
          byte[] password = rs.read(2);
          this.game.password = new String(password, "UTF-8");
        } else {
          this.game.password = null;
        }
      }

      rs.close();
      rs = null; } catch (Exception localException) {
    }
  }

  /**
   * Returns 0 when the reply was handled and -3 when its first byte is not the login id 59 or the
   * failure command is not recognised.
   */
  public int parseResponse(NetMessage m) throws Exception {
    int error = 0;
    int p = 0;
    int command = -1;

    if (m.readByte() == 59) {
      command = m.readByte();
      if (command == ProtocolCodes.SUCCESS) {
        // On success the reply carries gameResult and another int, then, if gameResult is 0, a
        // count and that many name, host, path and version entries.
        int gameResult = m.readInt();
        p = m.readInt();
        if (gameResult == 0) {
          boolean update = true;
          if (update) {
            this.game.setStatus("您的游戏版本已经是当前最高版本");

            System.out.println("您的游戏版本已经是当前最高版本");
            int count = m.readInt();
            // A negative count aborts the parse with an exception before any field is touched.
            if (count < 0) {
              throw new Exception("server count " + count);
            }
            Vector nameList = new Vector();
            Vector hostList = new Vector();
            Vector pathList = new Vector();
            Vector versionList = new Vector();
            for (int i = 0; i < count; i++) {
              nameList.addElement(m.readString());
              hostList.addElement(m.readString());
              pathList.addElement(m.readString());
              versionList.addElement(new Integer(m.readInt()));
            }
            // The entries are buffered in vectors first, so the screen's arrays change only after
            // every entry has been read.
            this.versionCount = count;
            this.names = new String[this.versionCount];
            this.paths = new String[this.versionCount];
            this.hosts = new String[this.versionCount];
            this.urls = new String[this.versionCount];
            this.versions = new int[this.versionCount];
            for (int i = 0; i < this.versionCount; i++) {
              this.names[i] = (String)nameList.elementAt(i);
              this.hosts[i] = (String)hostList.elementAt(i);
              this.paths[i] = (String)pathList.elementAt(i);
              this.urls[i] = new StringBuffer().append("http://").append(this.hosts[i]).append(this.paths[i]).toString();

              this.versions[i] = ((Integer)versionList.elementAt(i)).intValue();
            }

            this.game.setServerList(this.versionCount, this.names, this.urls, 
              this.versions, this.hosts, this.paths);
            this.game.setStatus("登陆成功");
            this.game.onLoginSuccess("0");
          } else {
            System.out.println("您的游戏版本没有运行过百宝箱版本");
            this.game.hideWaiting();
            this.game.loginErrorVisible = true;
            this.game.loginError = 13;
          }
        } else {
          // A non-zero gameResult sets upgradeRequired, after which keyPressed sends OK to
          // Prirevel.startUpgrade instead of logging in again.
          this.game.setStatus("您的游戏需要升级");
          System.out.println("您的游戏需要升级");
          this.game.hideWaiting();
          this.game.loginErrorVisible = true;
          this.game.loginError = 10;
          this.game.upgradeRequired = true;
        }
      } else {
        this.game.setStatus(new StringBuffer().append("登陆失败: ").append(command).toString());
        this.failCount += 1;
        if (command == ProtocolCodes.STATE_9) {
          this.game.loginErrorVisible = true;
          this.game.loginError = 9;
          this.game.hideWaiting();
        } else if (command == ProtocolCodes.STATE_2) {
          this.game.loginErrorVisible = true;
          this.game.loginError = 2;
          this.game.hideWaiting();
        } else if (command == ProtocolCodes.STATE_3) {
          this.game.loginErrorVisible = true;
          this.game.loginError = 3;
          this.game.hideWaiting();
        } else {
          // An unrecognised failure command shows no message and leaves the waiting indicator up.
          error = -3;
        }
      }
    }
    else {
      error = -3;
    }
    return error;
  }

  public void keyPressed(int rawKey) {
    // Once an upgrade is required, OK starts the upgrade instead of logging in
    if ((this.game.upgradeRequired) && ((rawKey == 8) || (rawKey == -23)))
      Prirevel.startUpgrade();
    else
      handleKey(rawKey);
  }
}
