/*
 * Holds the client's shared constants in one class: display colors, screen and font metrics, the
 * login URL built from the server address and path, protocol characters, byte codes for payment,
 * verification, resource and command options, and the names of the record stores the entity
 * classes open. Nearly every member is static final, so primitive and String literal values are
 * inlined into callers at compile time. Only initialFontSize and fontSize are mutable state shared
 * by every reader, and defaultFont is created when the class is first initialized.
 */
package app.draw;

import javax.microedition.lcdui.Font;

public class GameConfig {
    public static final byte flagOff = 0;
    public static final byte flagOn = 1;
    /**
     * Colors are packed 0xRRGGBB ints: 16776960 is 0xFFFF00 and 16777215 is 0xFFFFFF.
     */
    public static final int colorYellow = 16776960;
    public static final int colorWhite = 16777215;
    public static final int colorBlack = 0;
    //文本框外圈颜色
    public static final int textBoxOuterColor = 16775065;
    //文本框内圈颜色
    public static final int textBoxInnerColor = 14145495;
    //注册地址
    public static final String loginPath = "/MobModule/loginpro?";
    //服务器连接
    public static final String serverAddress = "203.0.113.10:7001";
    //登陆链接
    public static final String loginUrl = "http://" + serverAddress + GameConfig.loginPath;
    //url 结束符
    public static final int urlEndChar = '\u0052';
    //md5密钥个数
    public static final byte md5KeyCount = '\u0032';
    //url连接符
    public static final byte urlSeparator = '\u002c';
    //密钥字符
    public static final byte keyChar = '\u0030';
    //加密分组
    public static final byte encryptGroup = '\n';
    //排序头
    public static final byte sortHead = '\u0032';
    /**
     * zeroText is a String, while the char-literal constants above (urlEndChar, md5KeyCount,
     * urlSeparator, keyChar, encryptGroup, sortHead) are numbers holding a character's code.
     * Comparing one with a character works, but using it as a count gives the code, not the
     * digit's value.
     */
    public static final String zeroText = "0";
    //注册填写个数
    public static final byte registerFieldCount = 20;
    //支付验证
    public static final byte payVerify = 7;
    //验证个数
    public static final byte verifyCount = 10;
    //验证选项确认
    public static final byte verifyConfirm = 3;
    /**
     * Same value as verifyConfirm, kept as a String so it can be compared or concatenated as text
     * without conversion.
     */
    public static final String verifyConfirmText = "3";
    public static final byte payOption = 5;
    //点卡支付
    public static final byte payCard = 16;
    //积分支付
    public static final byte payPoints = 18;
    public static final byte payExtra = 66;
   //短信支付
    public static final byte paySms = 64;
    //短信服务
    public static final byte smsService = 60;
    //点卡转账
    public static final byte cardTransfer = 62;
    //特殊验证
    public static final byte specialVerify = 2;
    //资源汇总
    //1
    public static final byte resourceEight = 8;
    /**
     * Resource codes are grouped by the numbered comments above them, and within a group the
     * values are not in ascending order.
     */
    public static final byte resourceNine = 9;
    public static final byte resourceEleven = 11;
    public static final byte resourceThirteen = 13;
    //2
    public static final byte resourceTwentyEight = 28;
    public static final byte resourceFifteen = 15;
    public static final byte resourceFour = 4;
    //3
    public static final byte resourceThree = 3;
    //4
    public static final byte resourceTwelve = 12;
    //5
    public static final byte resourceTwenty = 20;
    //6
    public static final byte resourceNone = -1;
    /**
     * resourceNone is -1, the only negative resource code, so it cannot collide with any of the
     * positive ones.
     */
    public static final byte resourceSixtyFive = 65;
    //录屏命令
    public static final byte cmdRecordScreen = 25;
    /**
     * Command codes are distinct among themselves, but cmdToggleSound shares 5 with payOption and
     * cmdAttackPriority shares 7 with payVerify, so a code is unique only within its own group.
     */
    public static final byte cmdSeventeen = 17;
    //开关声卡
    public static final byte cmdToggleSound = 5;
    //瞄准方式：开关
    public static final byte cmdAimMode = 6;
    //攻击优先
    public static final byte cmdAttackPriority = 7;
    //攻击距离
    public static final byte cmdAttackRange = 10;
    //抢掉落
    public static final byte cmdGrabDrop = 23;
    //攻击npc
    public static final byte cmdAttackNpc = 26;
    //挂机辅助
    public static final byte cmdAutoAssist = 14;
    //定点补给
    public static final byte cmdFixedSupply = 24;
    //禁止搜索左边
    public static final byte cmdNoSearchLeft = 63;
    //自动回城
    public static final byte cmdAutoReturn = 19;
    //按键备忘
    public static final byte cmdKeyMemo = 27;
    //主界面
    public static final byte cmdMainMenu = 61;
    //地图命令
    public static final byte cmdMap = 21;
    public static final byte cmdOne = 1;
    //退出格式
    public static final byte exitFormat = 3;
    public static final String versionFull = "1.2.20";
    public static final String versionShort = "1.21";
    //申请队列
    public static final byte applyQueue = -6;
    public static final int baseOffset = 0;
    public static final int shiftOffset = -23;
    //采摘系列合体
    //1
    public static final String gatherOne = "1";
    public static final String gatherThree = "3";
    public static final String gatherTwo = "2";
    //2
    public static final byte gatherSecond = -7;
    //数据表格
    public static final String recordBugCfg = "record_bug_cfg";
    /**
     * Record store names; EquipRecord and ItemRecord pass recordItem to RecordFile.open. Renaming
     * a constant makes the client open a different store and leaves existing data under the old
     * name.
     */
    public static final String recordBugImg = "record_bug_img";
    public static final String recordChat = "record_chat";
    public static final String recordRolewomanskillpic = "record_rolewomanskillpic"; 
    public static final String recordDownloadflag = "record_downloadflag";
    public static final String recordItem = "record_item";
    public static final String recordLogin = "record_login";
    public static final String recordRolemanskillpic = "record_rolemanskillpic";
    public static final String recordMap = "record_map";
    public static final String recordNpcpic = "record_npcpic";
    public static final String recordQuick = "record_quick";
    public static final String recordRolewalkpic = "record_rolewalkpic";
    //数据汇总
    public static final String recordTaskCfg = "record_task_cfg";
    //图标: 背包
    public static final int icon01 = 0;
    /**
     * Every icon constant from icon01 to icon25 is 0, so none of them tells one icon from another.
     */
    public static final int icon02 = 0;
    public static final int icon03 = 0;
    public static final int icon04 = 0;
    public static final int icon05 = 0;
    public static final int icon06 = 0;
    public static final int icon07 = 0;
    public static final int icon08 = 0;
    public static final int icon09 = 0; //锤子
    public static final int icon10 = 0;
    public static final int icon11 = 0;
    public static final int icon12 = 0;
    public static final int icon13 = 0;
    public static final int icon14 = 0;
    public static final int icon15 = 0;
    public static final int icon16 = 0;
    public static final int icon17 = 0;
    public static final int icon18 = 0;
    public static final int icon19 = 0;
    public static final int icon20 = 0;
    public static final int icon21 = 0;
    public static final int icon22 = 0;
    public static final int icon23 = 0;
    public static final int icon24 = 0;
    public static final int icon25 = 0;
    //文本框字号
    public static final Font defaultFont = Font.getFont(32, 0, 8);
    public static final int fontOffset = 0;

    //屏幕默认宽度
    public static final int screenWidth = 160;
    //屏幕默认高度
    public static final int screenHeight = 128;
    //屏幕默认尺寸
    public static final int defaultScreenWidth = 160;
    public static final int defaultScreenHeight = 128;
    //屏幕默认字号
    public static final int defaultFontSize = 20;

    /**
     * initialFontSize and fontSize are the only non-final fields and start at 24, apart from
     * defaultFontSize (20) and defaultFont, whose MIDP arguments 32, 0 and 8 are FACE_MONOSPACE,
     * STYLE_PLAIN and SIZE_SMALL, leaving the pixel size to the device.
     */
    public static int initialFontSize = 24;
    /**
     * Any writer of fontSize changes it for every reader.
     */
    public static int fontSize = 24;

    //默认字体高度
    public static final int defaultHeight = 24;

    //默认字体宽度
    public static final int defaultWidth = 24;

    /**
     * The 160 x 128 size is repeated in screenWidth/Height, defaultScreenWidth/Height and
     * canvasWidth/Height, so a new screen size has to be set in all three pairs.
     */
    public static final int canvasWidth = 160;
    public static final int canvasHeight = 128;

    public static final int paddingSmall = 6;
    public static final int paddingLarge = 8;

    /**
     * startX, startY, offsetX and offsetY are all 0, so adding them to a coordinate leaves it
     * unchanged.
     */
    public static final int startX = 0;

    public static final int startY = 0;
    public static final int offsetX = 0;
    public static final int offsetY = 0;

    public static final int mapId = 137;

    public static final int mapX = 0;

    /**
     * At 652 x 382 the map is larger than the 160 x 128 screen in both directions, so only part of
     * it fits on screen at once.
     */
    public static final int mapWidth = 652;
    public static final int mapHeight = 382;
    public static final int mapY = 0;

    public static final int mapOffset = 0;
    
}
