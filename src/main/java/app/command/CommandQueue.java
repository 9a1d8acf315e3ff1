/*
 * Buffers outgoing client commands as ItemRecord objects in one shared Vector and handles them,
 * oldest first, on a single worker thread. Producers call an enqueue overload; begin records the
 * game view, sets running and starts the thread, whose run loop calls dispatchFirst on the head
 * and then dropFirst to remove it, sleeping 200 ms after each drain. dispatchFirst turns the
 * head's code into either a prebuilt or a freshly assembled PacketWriter and passes it, with the
 * screen that should get the reply, to ConnectionManager.dispatch. The busy flag and the stored
 * target view are the state carried between dispatch calls, and release tears the singleton down
 * so getInstance builds a new one.
 */
package app.command;

import app.dialog.InputForm;
import app.dialog.PlayerListPanel;
import app.dialog.ShopScreen;
import app.dialog.SocialScreen;
import app.game.GameWorld;
import app.net.PacketWriter;
import app.net.ResponseListener;
import app.protocol.ItemRecord;
import app.ui.AccountForm;
import app.ui.CharacterSelectScreen;
import app.ui.LoginForm;
import app.ui.LoginScreen2;
import app.ui.MenuPanel;
import app.ui.RegisterScreen;
import app.ui.TaskListScreen;
import game.client.net.ConnectionManager;
import prirevel.GameCanvasView;

import java.util.Vector;

/**
 * Single background thread that drains a bounded queue of ItemRecord objects. Each command's
 * code selects how a packet is built and which screen ConnectionManager.dispatch hands it to. Codes 150
 * to 157 run local actions instead of sending.
 */
public class CommandQueue extends Thread {
  /**
   * Null after construction; each later assignment simply replaces the view, so the local codes
   * act on whichever view was stored most recently.
   */
  private GameCanvasView target;
  /**
   * Raised while dispatchFirst works on the head so that a second call returns at once; cleared at
   * the end of dispatchFirst, or by run's catch when a case throws a RuntimeException.
   */
  private boolean busy;
  /**
   * Holds ItemRecord objects in arrival order with the oldest at index 0; it becomes null only
   * through release, which is why most methods check for null before touching it.
   */
  private Vector queue;
  /**
   * Loop condition of run; set true by begin and false by stopRunning, and public so other code
   * can also read or set it directly.
   */
  public boolean running;
  /**
   * The one shared instance, created lazily by getInstance and forgotten by release.
   */
  private static CommandQueue instance = null;
  /**
   * Limit checked after every add: once the size goes above 20, one element is removed from the
   * front, which brings the size back to 20.
   */
  private static int maxSize = 20;

  /**
   * Private so that getInstance controls creation; running stays false and target null, so nothing
   * is dispatched and the local codes have no view until begin is called.
   */
  private CommandQueue() {
    this.target = null;
    this.running = false;
    this.queue = null;
    this.busy = false;
    this.queue = new Vector();
  }

  /**
   * Empties the queue but keeps the Vector, so later enqueues still work; does nothing once
   * release has set the queue to null.
   */
  public void clear() {
    if (this.queue != null) {
      this.queue.removeAllElements();
      return;
    }
  }

  /**
   * Empties and drops the queue before forgetting the singleton, so code still holding the old
   * reference finds a null queue and its enqueue, peek and remove calls return without effect. The
   * next getInstance builds a new instance, which is a new Thread that begin can start.
   */
  public static void release() {
    instance.clear();
    instance.queue = null;
    instance = null;
  }

  /**
   * Discards the head without dispatching it; returns quietly on a null or empty queue.
   */
  public void removeFirst() {
    if (this.queue == null)
      return;
    if (this.queue.size() == 0)
      return;
    this.queue.removeElementAt(0);
  }

  /**
   * Removes the element at index; an index below 0 or at or past the size is ignored, so index 3
   * on a three-element queue does nothing.
   */
  public void removeAt2(int index) {
    if (this.queue == null)
      return;
    if ((index < 0) || (index >= this.queue.size()))
      return;
    if (this.queue.size() == 0)
      return;
    this.queue.removeElementAt(index);
  }

  /**
   * Builds the singleton on first use; the thread is not started here, only begin starts it.
   */
  public static CommandQueue getInstance() {
    if (instance == null)
      instance = new CommandQueue();
    return instance;
  }

  /**
   * Reads the head's code without removing it. The -1 returned for a null or empty queue is also a
   * real command code (the four-string LoginForm case), so a -1 alone does not show the queue is
   * empty; isEmpty answers that.
   */
  public int peekFirstCode()
  {
    if (this.queue == null)
      return -1;
    if (this.queue.size() == 0)
      return -1;
    return ((ItemRecord)this.queue.elementAt(0)).getCode();
  }
  /**
   * Like peekFirstCode but at any position; an out-of-range index gives -1 instead of an
   * exception.
   */
  public int getCodeAt(int index) {
    if (this.queue == null)
      return -1;
    if ((index < 0) || (index >= this.queue.size()))
      return -1;
    if (this.queue.size() == 0)
      return -1;
    return ((ItemRecord)this.queue.elementAt(index)).getCode();
  }

  /**
   * Starts from true and flips to false only when the queue exists and holds an element, so a
   * released, null queue counts as empty.
   */
  public boolean isEmpty() {
    int i = 1;
    if ((this.queue != null) && (this.queue.size() > 0))
      i = 0;
    return i != 0;
  }
  /**
   * Appends a record the caller built, then trims once from the front if the limit is passed: with
   * 20 queued, a 21st add makes the size 21, the element at index 0 is removed and 20 remain, so
   * the oldest command is lost rather than the new one.
   */
  public void enqueue(ItemRecord command) {
    if (this.queue == null)
      return;
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Full form: six longs, six strings and a payload object. Fields with no parameter in the
   * narrower overloads below are left as ItemRecord's constructor leaves them.
   */
  public void enqueue(int code, long value1, long value2, long value3, long value4, long value5, long value6, String text1, String text2, String text3, String text4, String text5, String text6, Object payload)
  {
    if (this.queue == null)
      return;
    ItemRecord command = new ItemRecord();
    command.setCode(code);
    command.setValue1(value1);
    command.setValue2(value2);
    command.setValue3(value3);
    command.setValue4(value4);
    command.setValue5(value5);
    command.setValue6(value6);
    command.setStr1(text1);
    command.setStr2(text2);
    command.setStr3(text3);
    command.setStr4(text4);
    command.setStr5(text5);
    command.setStr6(text6);
    command.setTarget(payload);
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Same as the full form without a payload; it fits codes whose case never reads getTarget, such
   * as 151 and 152, which use only strings and the stored view.
   */
  public void enqueue(int code, long value1, long value2, long value3, long value4, long value5, long value6, String text1, String text2, String text3, String text4, String text5, String text6)
  {
    if (this.queue == null)
      return;
    ItemRecord command = new ItemRecord();
    command.setCode(code);
    command.setValue1(value1);
    command.setValue2(value2);
    command.setValue3(value3);
    command.setValue4(value4);
    command.setValue5(value5);
    command.setValue6(value6);
    command.setStr1(text1);
    command.setStr2(text2);
    command.setStr3(text3);
    command.setStr4(text4);
    command.setStr5(text5);
    command.setStr6(text6);
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Three numbers, three strings and a payload. A case that casts getTarget needs the payload to
   * be of the screen type that case expects, or the cast throws ClassCastException inside
   * dispatchFirst and run drops the command.
   */
  public void enqueue(int code, long value1, long value2, long value3, String text1, String text2, String text3, Object payload)
  {
    if (this.queue == null)
      return;
    ItemRecord command = new ItemRecord();
    command.setCode(code);
    command.setValue1(value1);
    command.setValue2(value2);
    command.setValue3(value3);
    command.setStr1(text1);
    command.setStr2(text2);
    command.setStr3(text3);
    command.setTarget(payload);
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Three numbers and three strings without a payload; a sending case that reads getTarget for
   * such a record passes along whatever ItemRecord holds by default.
   */
  public void enqueue(int code, long value1, long value2, long value3, String text1, String text2, String text3)
  {
    if (this.queue == null)
      return;
    ItemRecord command = new ItemRecord();
    command.setCode(code);
    command.setValue1(value1);
    command.setValue2(value2);
    command.setValue3(value3);
    command.setStr1(text1);
    command.setStr2(text2);
    command.setStr3(text3);
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Six strings plus a payload, the shape read by the string-only sending cases such as 15, 21 or
   * 59; any string those cases turn into a number, like the fourth string of code 7, must be
   * decimal text that Integer.parseInt accepts.
   */
  public void enqueue(int code, String text1, String text2, String text3, String text4, String text5, String text6, Object payload)
  {
    if (this.queue == null)
      return;
    ItemRecord command = new ItemRecord();
    command.setCode(code);
    command.setStr1(text1);
    command.setStr2(text2);
    command.setStr3(text3);
    command.setStr4(text4);
    command.setStr5(text5);
    command.setStr6(text6);
    command.setTarget(payload);
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Six strings with no payload; fits the local codes 151 and 152, which read only strings and act
   * on the stored view.
   */
  public void enqueue(int code, String text1, String text2, String text3, String text4, String text5, String text6)
  {
    if (this.queue == null)
      return;
    ItemRecord command = new ItemRecord();
    command.setCode(code);
    command.setStr1(text1);
    command.setStr2(text2);
    command.setStr3(text3);
    command.setStr4(text4);
    command.setStr5(text5);
    command.setStr6(text6);
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Code-only form for commands that read nothing else from the record, such as 150, 153 to 156
   * and 157.
   */
  public void enqueue(int code)
  {
    if (this.queue == null)
      return;
    ItemRecord command = new ItemRecord();
    command.setCode(code);
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Form for commands whose packet is built before queueing, such as 23, 31, -3 or 106: the case
   * sends that PacketWriter unchanged and passes target as the reply receiver. Code 126 reads only
   * target and ignores the packet.
   */
  public void enqueue(int code, Object packet, Object target) {
    if (this.queue == null)
      return;
    ItemRecord command = new ItemRecord();
    command.setCode(code);
    command.setPacket(packet);
    command.setTarget(target);
    this.queue.addElement(command);
    if (this.queue.size() > maxSize)
      this.queue.removeElementAt(0);
  }

  /**
   * Worker loop entered through start from begin. It drains every queued command one by one and
   * only then sleeps, so a burst of enqueues is handled back to back and a new command waits at
   * most about 200 ms once the queue has run dry.
   */
  public void run() {
    while (this.running) {
      // Draining happens only when run executes on this thread itself, as after start; a direct
      // call to run from another thread skips both the drain and the sleep.
      if (Thread.currentThread() == this) {
        // Each pass dispatches the head and then removes it. Removal comes after dispatch so the
        // record stays at index 0 while dispatchFirst reads it, and it runs even when dispatch
        // throws, so a failing command is dropped instead of being retried on every pass.
        while (this.queue.size() > 0) {
          try {
            dispatchFirst();
          } catch (RuntimeException e) {
            this.busy = false;
          }
          dropFirst();
        }
        try {
          // Any exception from sleep, an interrupt included, is ignored, so interrupting the
          // thread only cuts the pause short; stopRunning is what ends the loop.
          Thread.currentThread(); Thread.sleep(200L);
        }
        catch (Exception ignored)
        {
        }
      }
    }
  }

  /**
   * Handles the head record without removing it, so two calls in a row send the same command
   * twice; run's dropFirst is what advances the queue. When this returns early because busy is
   * already set, run still drops the head, so that command is discarded unsent.
   */
  public void dispatchFirst()
  {
    if (this.busy)
      return;

    // These checks come before busy is raised, so an early return here leaves busy false.
    if (this.queue == null)
      return;
    if (this.queue.size() == 0)
      return;
    this.busy = true;
    // The head is read, not removed; the cast relies on every element being an ItemRecord, which
    // each enqueue overload ensures.
    ItemRecord command = (ItemRecord)this.queue.elementAt(0);
    switch (command.getCode()) {
    // Only the target is used: the view builds the packet itself through buildExitPacket and the
    // same view gets the reply; a packet stored on the record is ignored.
    case 126: {
      GameCanvasView view = (GameCanvasView)command.getTarget();
      PacketWriter packet = view.buildExitPacket();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // The prebuilt packet goes out unchanged with a TaskListScreen as receiver; this case never
    // calls setOpcode, so the opcode is whatever the producer set.
    case 31: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      TaskListScreen screen = (TaskListScreen)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Cases 29, 30, 27, 24, 23, 36, 35 and 97 are identical apart from the code: the queued
    // PacketWriter is sent as given and a GameCanvasView takes the reply. A null packet here is
    // handed to dispatch as it is, unlike code 16, which builds one.
    case 29: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 30: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 27: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 24: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 23: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 36: {
      GameCanvasView view = (GameCanvasView)command.getTarget();
      PacketWriter packet = (PacketWriter)command.getPacket();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 35: {
      GameCanvasView view = (GameCanvasView)command.getTarget();
      PacketWriter packet = (PacketWriter)command.getPacket();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 97: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 150:
      // Codes 151, 152 and 157 act on the field target, not on the command's target. That
      // field is set by begin, -3 and 69 to 74, and it must be non-null by the time these codes
      // run.
      GameWorld.getInstance().loadMap(); break;
    // Adds str1 to the stored view's messages; with the target field still null this throws
    // NullPointerException, which run catches before dropping the command.
    case 151: {
      String message = command.getStr1();
      target.addMessage(message);
      break;
    }
    // Resets the stored view's hud cursor to 0 and clears its dirty flag before calling enterMap
    // with the first three strings, so enterMap starts from that reset hud state.
    case 152: {
      target.hud.cursor = 0;
      target.hud.dirty = false;
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      target.enterMap(first, second, third);
      break;
    }
    // Unlike 151, 152 and 157, the GameWorld calls 153 to 156 never touch the stored view, so they
    // work even before begin has set it.
    case 153:
      GameWorld.getInstance().reloadMap();
      break;
    case 154:
      GameWorld.getInstance().loadMapObjects();
      break;
    case 155:
      GameWorld.getInstance().requestMonsterData();
      break;
    case 156:
      GameWorld.getInstance().loadBugRecords();
      break;
    // Acts on the stored view, not on any target the record carries.
    case 157:
      target.restartMainFrame();
      break;
    // Opcode 3 with the three strings in slot order; the reply goes to a LoginScreen2, so the
    // payload must be one.
    case 3: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      LoginScreen2 screen = (LoginScreen2)command.getTarget();
      packet.setOpcode(3);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Negative codes are ordinary switch labels; opcode -1 carries four strings in slot order and
    // replies to a LoginForm.
    case -1: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      // the fourth string follows the third
      String fourth = command.getStr4();
      LoginForm form = (LoginForm)command.getTarget();
      packet.setOpcode(-1);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, form); break;
    }
    // Wire order differs from slot order: first, second, third, the tail of fifth, fourth, the
    // head of fifth, sixth. For fifth "ABCDE" the tail is "BCDE" and the head "A"; characters past
    // index 4 are never sent.
    case -2: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      String fifth = command.getStr5();
      String sixth = command.getStr6();
      LoginForm form = (LoginForm)command.getTarget();
      // the fifth string is split into its chars 1..4 and its first char
      String fifthTail = fifth.substring(1, 5);
      String fifthHead = fifth.substring(0, 1);
      packet.setOpcode(-2);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fifthTail);
      packet.addString(fourth);
      packet.addString(fifthHead);
      packet.addString(sixth);
      ConnectionManager.getInstance().dispatch(packet, form); break;
    }
    // The view is stored in the field before sending, so the assignment stands even if dispatch
    // then throws, and later local codes act on this view.
    case -3: {
      this.target = ((GameCanvasView)command.getTarget());
      PacketWriter packet = (PacketWriter)command.getPacket();
      ConnectionManager.getInstance().dispatch(packet, this.target); break;
    }
    // Three strings to a RegisterScreen under opcode 1.
    case 1: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      RegisterScreen screen = (RegisterScreen)command.getTarget();
      packet.setOpcode(1);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Five strings in slot order with an AccountForm as receiver; case 5 below uses the same
    // receiver type with only three strings.
    case 4: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      String fifth = command.getStr5();
      AccountForm form = (AccountForm)command.getTarget();
      packet.setOpcode(4);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      packet.addString(fifth);
      ConnectionManager.getInstance().dispatch(packet, form); break;
    }
    case 5: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      AccountForm form = (AccountForm)command.getTarget();
      packet.setOpcode(5);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, form); break;
    }
    // The fourth string goes out as an int: "12" becomes 12, while null, text with spaces, a lone
    // sign or a number beyond int range throws NumberFormatException, which run catches before
    // dropping the command unsent.
    case 7: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(7);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(Integer.parseInt(fourth));
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Cases 9 and 10 differ only in opcode: three strings in order, reply to the view.
    case 9: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(9);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 10: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(10);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Both numeric strings are parsed before the opcode is set, so a bad fourth or fifth string
    // throws before anything is written or sent; on the wire the two ints follow the three
    // strings.
    case 11: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      String fifth = command.getStr5();
      int fourthValue = Integer.parseInt(fourth);
      int fifthValue = Integer.parseInt(fifth);
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(11);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(fourthValue);
      packet.addInt(fifthValue);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // A prebuilt packet, when present, is sent unchanged and the record's strings are ignored.
    case 16: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      // Queued as strings instead of a packet: opcode 16, then each string that is set.
      if (packet == null) {
        packet = new PacketWriter();
        packet.setOpcode(16);
        String[] texts = { command.getStr1(), command.getStr2(), command.getStr3(), command.getStr4(), command.getStr5(), command.getStr6() };
        // Null slots are skipped, so later strings move up: str1 "a", str2 null, str3 "b" sends
        // just "a" then "b", and the receiver cannot tell which slot was empty.
        for (int i = 0; i < texts.length; i++)
          if (texts[i] != null)
            packet.addString(texts[i]);
      }
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Four strings, then the fifth and sixth parsed as ints; either parse failing stops the case
    // before dispatch.
    case 15: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      String fifth = command.getStr5();
      String sixth = command.getStr6();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(15);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      packet.addInt(Integer.parseInt(fifth));
      packet.addInt(Integer.parseInt(sixth));
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Cases 17 to 20 and 32 share one layout: three strings in order under their own opcode, reply
    // to the view.
    case 17: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(17);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 18: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(18);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 19: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(19);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 20: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(20);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Cases 21 and 22 each send four strings in order to the view.
    case 21: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(21);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 22: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(22);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Only the first two strings are read; any others on the record are not sent.
    case 28: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(28);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 32: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(32);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Cases 40 to 44 each send two strings under their own opcode to a CharacterSelectScreen.
    case 40: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      CharacterSelectScreen screen = (CharacterSelectScreen)command.getTarget();
      packet.setOpcode(40);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    case 41: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      CharacterSelectScreen screen = (CharacterSelectScreen)command.getTarget();
      packet.setOpcode(41);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    case 42: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      CharacterSelectScreen screen = (CharacterSelectScreen)command.getTarget();
      packet.setOpcode(42);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    case 43: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      CharacterSelectScreen screen = (CharacterSelectScreen)command.getTarget();
      packet.setOpcode(43);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    case 44: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      CharacterSelectScreen screen = (CharacterSelectScreen)command.getTarget();
      packet.setOpcode(44);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // The third number is only a selector and is not sent; the wire carries three strings and then
    // the first two numbers.
    case 47: {
      PacketWriter packet = new PacketWriter();
      // If getInt1 returns a long, the int cast keeps only its low 32 bits, so 4294967297 arrives
      // as 1; the same holds for every getInt cast below.
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      int mode = (int)command.getInt3();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      SocialScreen socialScreen = null;
      InputForm inputForm = null;
      // the mode picks the kind of screen the reply goes to
      if (mode == 0)
        socialScreen = (SocialScreen)command.getTarget();
      else
        inputForm = (InputForm)command.getTarget();
      // Any non-zero mode, negative values included, selects InputForm; a target of the other type
      // fails its cast above before setOpcode, so nothing is sent.
      packet.setOpcode(47);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      if (mode == 0)
        ConnectionManager.getInstance().dispatch(packet, socialScreen);
      else
        ConnectionManager.getInstance().dispatch(packet, inputForm);
      break;
    }
    // Same wire layout as 47, but the reply always goes to a SocialScreen and no mode is read.
    case 48: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      SocialScreen screen = (SocialScreen)command.getTarget();
      packet.setOpcode(48);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Two strings, then two numbers, reply to a MenuPanel.
    case 49: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      MenuPanel panel = (MenuPanel)command.getTarget();
      packet.setOpcode(49);
      packet.addString(first);
      packet.addString(second);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, panel); break;
    }
    // Prebuilt packet sent unchanged to the view, like the 29 group.
    case 117: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Two codes share one body: prebuilt packet, ShopScreen receiver.
    case 106:
    case 109: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      ShopScreen screen = (ShopScreen)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Mirrors 47, except that a non-zero mode sends the reply to a MenuPanel instead of an
    // InputForm.
    case 50: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      int mode = (int)command.getInt3();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      SocialScreen socialScreen = null;
      MenuPanel menuPanel = null;
      // the mode picks the kind of screen the reply goes to
      if (mode == 0)
        socialScreen = (SocialScreen)command.getTarget();
      else
        menuPanel = (MenuPanel)command.getTarget();
      packet.setOpcode(50);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      if (mode == 0)
        ConnectionManager.getInstance().dispatch(packet, socialScreen);
      else
        ConnectionManager.getInstance().dispatch(packet, menuPanel);
      break;
    }
    // Order on the wire: three strings, all three numbers, then the fourth string last.
    case 51: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      int thirdValue = (int)command.getInt3();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      InputForm form = (InputForm)command.getTarget();
      packet.setOpcode(51);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      packet.addInt(thirdValue);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, form); break;
    }
    // Wire order is first, second, third, fifth, the two numbers, then fourth, so the fourth and
    // fifth strings leave in swapped positions.
    case 52: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      String fifth = command.getStr5();
      InputForm form = (InputForm)command.getTarget();
      packet.setOpcode(52);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fifth);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, form); break;
    }
    // Three strings then two numbers, reply to the view.
    case 86: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(86);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // The first string moves to fourth place: second, third, fourth, first, then the two numbers,
    // with a PlayerListPanel as receiver.
    case 88: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      PlayerListPanel panel = (PlayerListPanel)command.getTarget();
      packet.setOpcode(88);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      packet.addString(first);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, panel); break;
    }
    // Two strings, then the third string parsed as an int; a parse failure stops the case before
    // dispatch.
    case 60: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(60);
      packet.addString(first);
      packet.addString(second);
      packet.addInt(Integer.parseInt(third));
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Cases 63 to 67 share one layout: two strings to the view under the matching opcode.
    case 63: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(63);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 64: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(64);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 65: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(65);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 66: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(66);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 67: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(67);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Four strings; the receiver is typed only as ResponseListener, so any screen implementing it
    // can be the payload.
    case 59: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      ResponseListener screen = (ResponseListener)command.getTarget();
      packet.setOpcode(59);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Three strings then two numbers to the view; 100, 101, 105 and 122 below build the same
    // layout under their own opcodes.
    case 53: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(53);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Four strings in order to the view.
    case 54: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(54);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Three strings to the view; 118 repeats this layout under its own opcode.
    case 56: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(56);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 118: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(118);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Prebuilt packet sent unchanged to the view.
    case 119: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Cases 85, 87 and 81 each send a prebuilt packet unchanged to a ResponseListener.
    case 85: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      ResponseListener screen = (ResponseListener)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Three strings, then two numbers, reply to a MenuPanel.
    case 83: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      MenuPanel panel = (MenuPanel)command.getTarget();
      packet.setOpcode(83);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, panel); break;
    }
    case 87: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      ResponseListener screen = (ResponseListener)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Four strings, then two numbers, with a ResponseListener as receiver.
    case 84: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      ResponseListener screen = (ResponseListener)command.getTarget();
      packet.setOpcode(84);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    case 81: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      ResponseListener screen = (ResponseListener)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Two strings to a ResponseListener under opcode 82.
    case 82: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      ResponseListener screen = (ResponseListener)command.getTarget();
      packet.setOpcode(82);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    case 108: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      int mode = (int)command.getInt3();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      MenuPanel menuPanel = null;
      GameCanvasView view = null;
      // the mode picks the kind of screen the reply goes to
      if (mode == 0)
        menuPanel = (MenuPanel)command.getTarget();
      else
        view = (GameCanvasView)command.getTarget();
      // Mode 0 sends the reply to a MenuPanel and any other value to the view; the mode itself is
      // never written.
      packet.setOpcode(108);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      if (mode == 0)
        ConnectionManager.getInstance().dispatch(packet, menuPanel);
      else
        ConnectionManager.getInstance().dispatch(packet, view);
      break;
    }
    // A single string to a CharacterSelectScreen.
    case 125: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      CharacterSelectScreen screen = (CharacterSelectScreen)command.getTarget();
      packet.setOpcode(125);
      packet.addString(first);
      ConnectionManager.getInstance().dispatch(packet, screen); break;
    }
    // Cases 62 and 61 each send four strings in order to the view.
    case 62: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(62);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 61: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(61);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Cases 124, 120 and 96 send three strings, then the fourth parsed as an int; a parse failure
    // stops the case before dispatch.
    case 124: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(124);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(Integer.parseInt(fourth));
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Interleaved order: three strings, the first and second numbers, the fourth string, then the
    // third number.
    case 102: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      int thirdValue = (int)command.getInt3();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(102);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      packet.addString(fourth);
      packet.addInt(thirdValue);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 120: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(120);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(Integer.parseInt(fourth));
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 96: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(96);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(Integer.parseInt(fourth));
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Codes 69 to 74, like -3, store their view in the field before dispatching, so each also
    // changes which view the local codes use.
    case 69: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      this.target = ((GameCanvasView)command.getTarget());
      packet.setOpcode(69);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      ConnectionManager.getInstance().dispatch(packet, this.target); break;
    }
    case 70: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      String fifth = command.getStr5();
      // The field is assigned before the fifth string is parsed, so even a NumberFormatException
      // leaves the stored view replaced.
      this.target = ((GameCanvasView)command.getTarget());
      packet.setOpcode(70);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addString(fourth);
      packet.addInt(Integer.parseInt(fifth));
      ConnectionManager.getInstance().dispatch(packet, this.target); break;
    }
    case 71: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      int thirdValue = (int)command.getInt3();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      this.target = ((GameCanvasView)command.getTarget());
      packet.setOpcode(71);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      // The third number goes out as decimal text, not as an int: 7 becomes "7", placed after the
      // three strings and before the first two numbers.
      packet.addString(String.valueOf(thirdValue));
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, this.target); break;
    }
    // Three strings then two numbers to the view, which is also stored in the field.
    case 72: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      this.target = ((GameCanvasView)command.getTarget());
      packet.setOpcode(72);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, this.target); break;
    }
    // Codes 73 and 74 build identical packets; only the queued code differs, which is what
    // peekFirstCode and getCodeAt report.
    case 73: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      this.target = ((GameCanvasView)command.getTarget());
      packet.setOpcode(73);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, this.target); break;
    }
    case 74: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      this.target = ((GameCanvasView)command.getTarget());
      // sent with the same opcode as command 73
      packet.setOpcode(73);
      packet.addString(first);
      packet.addString(second);
      ConnectionManager.getInstance().dispatch(packet, this.target); break;
    }
    // Three strings then two numbers to the view, the same layout as 53.
    case 100: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(100);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 101: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(101);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 105: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(105);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Three strings, then the fourth and fifth parsed as ints; either parse failing stops the case
    // before dispatch.
    case 121: {
      PacketWriter packet = new PacketWriter();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      String fourth = command.getStr4();
      String fifth = command.getStr5();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(121);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(Integer.parseInt(fourth));
      packet.addInt(Integer.parseInt(fifth));
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    case 122: {
      PacketWriter packet = new PacketWriter();
      int firstValue = (int)command.getInt1();
      int secondValue = (int)command.getInt2();
      String first = command.getStr1();
      String second = command.getStr2();
      String third = command.getStr3();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      packet.setOpcode(122);
      packet.addString(first);
      packet.addString(second);
      packet.addString(third);
      packet.addInt(firstValue);
      packet.addInt(secondValue);
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Prebuilt packet sent unchanged to the view.
    case 123: {
      PacketWriter packet = (PacketWriter)command.getPacket();
      GameCanvasView view = (GameCanvasView)command.getTarget();
      ConnectionManager.getInstance().dispatch(packet, view); break;
    }
    // Codes without a case do nothing here, and run still removes them from the queue.
    default:
      break;
    }
    // An exception from a case, such as NumberFormatException from Integer.parseInt or
    // ClassCastException from a target cast, skips this line; run catches it and resets busy.
    this.busy = false;
  }

  // Only checks the index; performs no action.
  public void checkIndex(int index)
  {
    if (this.busy)
      return;

    if (this.queue == null)
      return;
    if ((index < 0) || (index >= this.queue.size()))
      return;
    if (this.queue.size() == 0)
      return;
  }

  /**
   * Stores the view before starting the thread so the local codes find it set. A Thread may be
   * started only once, so a second begin on the same instance throws IllegalThreadStateException;
   * after release, getInstance returns a new instance that can be begun again.
   */
  public void begin(GameCanvasView view) {
    this.target = view;
    this.running = true;
    start();
  }
  /**
   * Called by run after each dispatch; removes the head whether or not it was sent.
   */
  public void dropFirst() {
    removeFirst();
  }
  /**
   * Delegates to removeAt2, with the same silent handling of bad indices.
   */
  public void removeAt(int index) {
    removeAt2(index);
  }
  /**
   * run checks running only at the top of its outer loop, so commands already queued are still
   * drained and the 200 ms sleep finishes before the thread ends.
   */
  public void stopRunning() {
    this.running = false;
  }
}
