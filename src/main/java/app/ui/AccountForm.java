/*
 * Builds and drives one LCDUI form that is reused for four input screens chosen by setMode: login
 * (mode 2), registration (3), role creation (5) and role deletion (6). setMode clears the form,
 * appends the items for that mode and attaches fresh OK and cancel commands. commandAction then
 * checks the entered values for the same mode and either hands them to the GameCanvasView, writes
 * the login record store, or queues a request on CommandQueue with this form as listener. Server
 * replies arrive in onResponse, which stores the action byte in actionType; onError later reads
 * that value to decide which form to reopen.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import game.client.store.RecordFile;
import app.net.ResponseListener;
import app.net.PacketReader;
import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import prirevel.GameCanvasView;
import prirevel.Prirevel;

public class AccountForm extends Form implements CommandListener, ItemStateListener, ResponseListener {

    private String accountText;
    private String passwordText;
    private String phoneText;
    private String roleName;

    /**
     * Selected index of the save-password choice: 0 is the first entry and means the password is
     * remembered, and any other value means it is not.
     */
    private int savePassword;
    private boolean rememberPassword;
    private int selectedIndex;
    private int genderIndex;
    private int jobIndex;
    /**
     * Screen that setMode last built; commandAction, itemStateChanged and the cancel path all
     * branch on it, so setMode must run before the form is shown.
     */
    private int mode;
    /**
     * Counts delete replies with STATE_5 in a row; it is cleared after the third, on any creation
     * failure and in onError.
     */
    private int failCount;
    /**
     * Action byte of the last server reply, read in onResponse; it stays 0 until the first reply
     * arrives.
     */
    private int actionType;

    private Command okCommand;
    private Command cancelCommand;

    private GameCanvasView game;

    private RoleInfo character;

    private ChoiceGroup deleteChoice;
    private ChoiceGroup genderChoice;
    private ChoiceGroup jobChoice;
    private ChoiceGroup saveChoice;

    private TextField phoneField;
    private TextField nameField;
    private TextField passwordField;
    private TextField accountField;

    /**
     * The title is a single space and no items or commands exist yet; setMode must be called
     * before the form is displayed.
     */
    public AccountForm(GameCanvasView game) {
        super(" ");
        accountField = null;
        passwordField = null;
        phoneField = null;
        nameField = null;
        deleteChoice = null;
        genderChoice = null;
        jobChoice = null;
        okCommand = null;
        cancelCommand = null;
        roleName = null;
        accountText = null;
        passwordText = null;
        phoneText = null;
        this.game = null;
        character = null;
        selectedIndex = 0;
        genderIndex = 0;
        jobIndex = 0;
        mode = 0;
        failCount = 0;
        savePassword = 0;
        saveChoice = null;
        actionType = 0;
        this.game = game;
    }

    public void doNothing() {
    }

    /**
     * Drops every reference the form holds, including the game, and then asks for garbage
     * collection; nothing here restores game, so the form is not reusable afterwards.
     */
    public void releaseResources() {
        game = null;
        accountField = null;
        passwordField = null;
        phoneField = null;
        nameField = null;
        deleteChoice = null;
        genderChoice = null;
        jobChoice = null;
        okCommand = null;
        cancelCommand = null;
        roleName = null;
        accountText = null;
        passwordText = null;
        phoneText = null;
        character = null;
        saveChoice = null;
        System.gc();
    }

    /**
     * OK checks input according to the current mode, cancel shows the game canvas and returns to
     * the screen that led here, and any other command is ignored.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd != okCommand) {
            if (cmd == cancelCommand) {
                game.show();

                // Mode 2 goes back to the login menu, mode 3 sets screen state 5, and modes 5 and
                // 6 both return to role selection.
                switch (mode) {
                    case 2:
                        game.openLoginMenu();
                        break;
                    case 3:
                        game.screenState = 5;
                        break;
                    case 5:
                        game.openRoleSelect();
                        break;
                    case 6:
                        game.openRoleSelect();
                        break;
                    default:
                        break;
                }

            }

            return;
        } else {
            switch (mode) {
                case 2:

                    accountText = accountField.getString();
                    passwordText = passwordField.getString();

                    // When both fields are empty the login goes ahead with empty credentials and
                    // the stored login record is left as it was.
                    if (accountText.equals("") && passwordText.equals("")) {
                        game.userName = accountText;
                        game.password = passwordText;
                        game.screenState = 3;
                        game.show();
                        break;
                    }

                    String savePassword;

                    // Index 0 of saveChoice means remember; the string flag written here is what
                    // setMode(2) later compares with "true".
                    if (this.savePassword == 0) {
                        savePassword = "true";
                        rememberPassword = true;
                    } else {
                        savePassword = "false";
                        rememberPassword = false;
                    }

                    // Any failure while encoding or writing is swallowed, and the login below goes
                    // ahead either way.
                    try {
                        byte[] accountBytes = accountText.getBytes("UTF-8");
                        // When the password is not remembered an empty byte array is stored in its
                        // place, so record 2 always exists once the store has been written.
                        byte[] passwordBytes = (rememberPassword ? passwordText : "").getBytes("UTF-8");
                        byte[] savePasswordBytes = savePassword.getBytes("UTF-8");

                        RecordFile rst = new RecordFile();
                        rst.open("record_login");

                        // The store holds three records in a fixed order: 1 account, 2 password, 3
                        // remember flag. A fresh store gets them appended; otherwise ids 1 to 3
                        // are overwritten in place.
                        int recordCount = rst.getNumRecords();
                        if (recordCount <= 0) {
                            rst.addRecord(accountBytes);
                            rst.addRecord(passwordBytes);
                            rst.addRecord(savePasswordBytes);
                        } else {
                            rst.setRecord(1, accountBytes);
                            rst.setRecord(2, passwordBytes);
                            rst.setRecord(3, savePasswordBytes);
                        }

                        rst.close();
                        rst = null;
                    } catch (Exception exception) { }

                    game.userName = accountText;
                    game.password = passwordText;
                    game.screenState = 3;
                    game.show();

                    break;

                case 3:
                    accountText = accountField.getString();
                    passwordText = passwordField.getString();

                    String strAccount = accountField.getString();
                    String strPassword = passwordField.getString();

                    char[] accountChars = strAccount.toCharArray();
                    char[] passwordChars = strPassword.toCharArray();

                    boolean invalidInput = false;
                    // Account and password may contain only lowercase ASCII letters and digits,
                    // and an empty value passes both loops. Example: "abc1" passes, while "Abc1"
                    // sets invalidInput at index 0.
                    for (int i = 0; i < accountChars.length; ++i) {
                        if ((accountChars[i] < 'a' || accountChars[i] > 'z') && (accountChars[i] < '0' || accountChars[i] > '9')) {
                            invalidInput = true;
                            break;
                        }
                    }

                    for (int i = 0; i < passwordChars.length; ++i) {
                        if ((passwordChars[i] < 'a' || passwordChars[i] > 'z') && (passwordChars[i] < '0' || passwordChars[i] > '9')) {
                            invalidInput = true;
                            break;
                        }
                    }

                    // The account must not start with a digit: "1abc" is rejected even though
                    // every character passes the loop above.
                    if (accountChars.length > 0 && accountChars[0] >= '0' && accountChars[0] <= '9') {
                        invalidInput = true;
                    }

                    phoneText = phoneField.getString();
                    // The phone length is checked before the character rules, so a wrong length is
                    // reported first even if the account is also invalid. The field already caps
                    // input at 11 characters, so this rejects shorter numbers.
                    if (phoneText.length() != 11) {
                        Alert alert = new Alert("");
                        alert.setString("\u8f93\u5165\u7684\u7535\u8bdd\u53f7\u7801\u4f4d\u6570\u5e94\u4e3a11");
                        // setCurrent with this as the next screen shows the alert and then returns
                        // to this form with the typed values still in place.
                        Prirevel.display.setCurrent(alert, this);
                        return;
                    }

                    if (invalidInput) {
                        Alert alert = new Alert("");
                        alert.setString("\u6ce8\u518c\u8d26\u53f7\u548c\u5bc6\u7801\u53ea\u80fd\u7531\u5c0f\u5199\u5b57\u6bcd\u548c\u6570\u5b57\u7ec4\u6210\uff0c\u800c\u4e14\u6ce8\u518c\u8d26\u53f7\u9996\u4f4d\u4e0d\u80fd\u662f\u6570\u5b57\u3002");
                        Prirevel.display.setCurrent(alert, this);
                        return;
                    }

                    // Valid data is passed to the registration screen and the game moves to screen
                    // state 5; nothing is sent from this form.
                    game.registerScreen.setCredentials(accountText, passwordText, phoneText);
                    game.screenState = 5;
                    game.show();

                    break;

                case 5:
                    boolean hasSpace = false;

                    String gender;
                    String job;

                    // Gender is sent as "1" for the first choice and "2" otherwise; job is always
                    // "1", matching the single entry in jobChoice.
                    if (genderIndex == 0) {
                        gender = "1";
                        job = "1";
                    } else {
                        gender = "2";
                        job = "1";
                    }

                    roleName = nameField.getString();
                    // Names of five or more characters are rejected, so the longest accepted name
                    // has four characters; an empty name passes both checks.
                    if (roleName.length() >= 5) {
                        Alert alert = new Alert("");
                        alert.setString("\u8f93\u5165\u7684\u7528\u6237\u540d\u4e0d\u80fd\u5927\u4e8e4\u4e2a\u5b57");
                        Prirevel.display.setCurrent(alert, this);
                        return;
                    }

                    char[] nameChars = roleName.toCharArray();
                    for (int i = 0; i < nameChars.length; ++i) {
                        if (nameChars[i] == ' ') {
                            hasSpace = true;
                            break;
                        }
                    }

                    if (hasSpace) {
                        Alert alert = new Alert("");
                        alert.setString("\u521b\u5efa\u7684\u89d2\u8272\u540d\u4e2d\u4e0d\u80fd\u6709\u7a7a\u683c");
                        Prirevel.display.setCurrent(alert, this);
                        return;
                    }

                    game.showLoading();
                    game.setLoadingMessage("\u6b63\u5728\u53d1\u9001\u521b\u5efa\u89d2\u8272\u4fe1\u606f");
                    // Request 4 carries user name, role name, gender, job and a literal "0"; its
                    // reply reaches onResponse with action byte 4.
                    CommandQueue.getInstance().enqueue(4, game.userName, roleName, gender, job, "0", null, this);
                    break;

                case 6:
                    // selectedIndex comes from itemStateChanged and is reset to 0 by setMode(6).
                    // The password is read from phoneField, which setMode(6) creates as a plain
                    // text field.
                    String roleToDelete = deleteChoice.getString(selectedIndex);
                    String password = phoneField.getString();
                    game.showLoading();
                    game.setLoadingMessage("\u6b63\u5728\u53d1\u9001\u5220\u9664\u89d2\u8272\u4fe1\u606f");
                    // Request 5 sends user name, role name and password; its reply is matched by
                    // action byte 5 in onResponse.
                    CommandQueue.getInstance().enqueue(5, game.userName, roleToDelete, password, null, null, null, this);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reopens the input form for the last known action: 6 after a delete reply, otherwise 5, which
     * also covers actionType 0 before any reply. It then clears failCount and shows an error alert
     * over this form.
     */
    public void onError(int errorCode) {
        if (actionType == 5) {
            game.openInputForm(6);
        } else if (actionType == 4) {
            game.openInputForm(5);
        } else {
            game.openInputForm(5);
        }

        failCount = 0;
        Alert alert = new Alert("");
        alert.setString("\u5904\u7406\u9519\u8bef");
        Prirevel.display.setCurrent(alert, this);
    }

    /**
     * Removes all items and, once commands exist, both commands, so setMode can rebuild the form
     * without duplicates; checking okCommand is enough because setMode always creates both
     * together.
     */
    public void resetForm() {
        deleteAll();
        if (okCommand != null) {
            removeCommand(okCommand);
            removeCommand(cancelCommand);
        }
    }

    /**
     * Copies the current selection into the fields commandAction reads: mode 2 tracks the save
     * choice, mode 5 the gender, job and name, and every other mode the delete choice.
     */
    public void itemStateChanged(Item item) {
        if (mode == 2) {
            savePassword = saveChoice.getSelectedIndex();
        } else if (mode == 5) {
            genderIndex = genderChoice.getSelectedIndex();
            jobIndex = jobChoice.getSelectedIndex();
            roleName = nameField.getString();
        } else {
            selectedIndex = deleteChoice.getSelectedIndex();
        }
    }

    /**
     * Reads an action byte and then a state byte, and updates the role list and the screen.
     * Returns 0 when handled and -3 for an unknown action or state; a delete reply with STATE_5
     * throws instead on its first two occurrences.
     */
    public int onResponse(PacketReader msg) throws Exception {
        int status = 0;
        int protocol = -1;

        actionType = msg.readByte();
        if (actionType == 5) {
            int code = msg.readByte();

            if (code == ProtocolCodes.STATE_0) {
                // The role is removed by the index chosen in the form, which lines up with
                // messageList because setMode(6) filled deleteChoice from it in order.
                game.messageList.removeElementAt(selectedIndex);
                game.screenState = 4;
                game.show();
                game.targetName = "\u89d2\u8272\u540d\u79f0";
                game.setLoadingMessage("\u5220\u9664\u89d2\u8272\u6210\u529f");
            } else if (code == ProtocolCodes.STATE_5) {
                game.setLoadingMessage("\u5220\u9664\u89d2\u8272\u5931\u8d25: " + code);
                // Example: the first and second STATE_5 replies raise failCount to 1 and 2 and
                // throw to the caller of onResponse; the third reaches 3, rebuilds the delete form
                // and resets the counter.
                failCount = failCount + 1;
                if (failCount < 3) {
                    throw new Exception();
                }

                // The form is rebuilt in place: the host queues setCurrent(form), so opening it
                // through the hub would cover the alert below.
                game.screenState = 8;
                setMode(6);
                failCount = 0;
                Alert alert = new Alert("");
                alert.setString("\u8f93\u5165\u7684\u5bc6\u7801\u9519\u8bef");
                Prirevel.display.setCurrent(alert, this);
            } else {
                status = -3;
            }
        } else if (actionType == 4) {
            int state1 = msg.readByte();
            if (state1 == ProtocolCodes.STATE_0) {
                // Strings arrive in the order name, gender, job, level, while the RoleInfo
                // constructor takes them as name, level, job, gender.
                String roleName = msg.readString();
                String gender = msg.readString();
                String job = msg.readString();
                String level = msg.readString();

                RoleInfo newRole = new RoleInfo(roleName, level, job, gender);
                game.messageList.addElement(newRole);
                game.screenState = 4;
                game.show();
                game.setLoadingMessage("\u521b\u5efa\u89d2\u8272\u6210\u529f");
            } else {
                game.setLoadingMessage("\u521b\u5efa\u89d2\u8272\u5931\u8d25: " + state1);
                failCount = 0;
                // Only STATE_7 rebuilds the creation form and shows an alert; any other failure
                // state returns -3.
                if (state1 == ProtocolCodes.STATE_7) {
                    game.screenState = 8;
                    setMode(5);
                    Alert alert = new Alert("");
                    alert.setString("\u5df2\u5b58\u5728\u8fd9\u4e2a\u89d2\u8272\u540d");
                    Prirevel.display.setCurrent(alert, this);
                } else {
                    status = -3;
                }
            }
        } else {
            status = -3;
        }

        return status;
    }

    /**
     * Rebuilds the form for the given mode and always ends by creating new OK and cancel commands
     * and registering this as the command listener. Modes other than 2, 3, 5 and 6 skip resetForm
     * and leave the existing items in place.
     */
    public void setMode(int mode) {
        this.mode = mode;

        // Account, password and role-name fields accept up to 8 characters; the phone and
        // delete-password fields accept up to 11.
        int maxAccountLength = 8;
        int maxPhoneLength = 11;

        switch (mode) {
            case 2:

                resetForm();

                RecordFile rms = new RecordFile();

                rms.open("record_login");

                int totalRecords = rms.getNumRecords();
                String savedPassword;

                String savedAccount = "";
                savedPassword = "";

                // When records exist the account is always restored, but the password only if
                // record 3 equals "true". A read or decoding failure keeps whatever was read
                // before it, and both values default to empty strings.
                if (totalRecords > 0) {
                    try {
                        String savePwdString = new String(rms.getRecord(3), "UTF-8");
                        savedAccount = new String(rms.getRecord(1), "UTF-8");
                        if (savePwdString.equals("true")) {
                            savedPassword = new String(rms.getRecord(2), "UTF-8");
                        } else {
                            savedPassword = "";
                        }
                    } catch (Exception e) { }
                } else {
                    savedAccount = "";
                    savedPassword = "";
                }

                rms.close();
                rms = null;

                accountField = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u7684\u5e10\u53f7:",
                        savedAccount,
                        maxAccountLength,
                        TextField.ANY);

                passwordField = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u7684\u5bc6\u7801:",
                        savedPassword,
                        maxAccountLength,
                        TextField.ANY);

                this.append(accountField);
                this.append(passwordField);
                this.saveChoice = new ChoiceGroup(
                        "\u662f\u5426\u4fdd\u5b58\u5bc6\u7801",
                        Choice.EXCLUSIVE);
                this.saveChoice.append("\u662f", null);
                this.saveChoice.append("\u5426", null);
                this.append(saveChoice);
                this.setItemStateListener(this);
                // Matches the default first selection of saveChoice, so an untouched login form
                // remembers the password.
                savePassword = 0;
                break;

            case 3:
                resetForm();
                // Constraint 0 equals TextField.ANY, so this field accepts the same input as the
                // password field.
                accountField = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u7684\u5e10\u53f7:",
                        "",
                        maxAccountLength,
                        0);
                passwordField = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u7684\u5bc6\u7801:",
                        "",
                        maxAccountLength,
                        TextField.ANY);
                phoneField = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u7684\u624b\u673a\u53f7:",
                        "",
                        maxPhoneLength,
                        TextField.PHONENUMBER);
                this.append(accountField);
                this.append(passwordField);
                this.append(phoneField);
                break;

            case 5:
                resetForm();
                nameField = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u60f3\u521b\u5efa\u7684\u89d2\u8272\u540d\u79f0:",
                        "",
                        maxAccountLength,
                        0);

                genderChoice = new ChoiceGroup(
                        "\u8bf7\u9009\u62e9\u60a8\u60f3\u521b\u5efa\u7684\u89d2\u8272\u7684\u6027\u522b",
                        Choice.EXCLUSIVE);
                genderChoice.append("\u7537", null);
                genderChoice.append("\u5973", null);
                jobChoice = new ChoiceGroup(
                        "\u8bf7\u9009\u62e9\u60a8\u60f3\u521b\u5efa\u7684\u89d2\u8272\u7684\u804c\u4e1a",
                        Choice.EXCLUSIVE);
                jobChoice.append("\u6218\u58eb", null);

                this.append(nameField);
                this.append(genderChoice);
                this.append(jobChoice);
                this.setItemStateListener(this);
                // Reset to match the default first selection of the new choice groups; genderIndex
                // decides the gender sent on OK.
                genderIndex = 0;
                jobIndex = 0;
                break;

            case 6:
                resetForm();
                deleteChoice = new ChoiceGroup(
                        "\u8bf7\u8f93\u5165\u60a8\u60f3\u5220\u9664\u7684\u89d2\u8272\u540d\u79f0:",
                        Choice.EXCLUSIVE);
                // Role names are listed in messageList order, so a selected index maps back to the
                // same element in onResponse; character is left pointing at the last role.
                for (int i = 0; i < game.messageList.size(); ++i) {
                    character = (RoleInfo) game.messageList.elementAt(i);
                    deleteChoice.append(character.getName(), null);
                }

                phoneField = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u7684\u5bc6\u7801:",
                        "",
                        maxPhoneLength,
                        TextField.ANY);

                this.append(deleteChoice);
                this.append(phoneField);
                this.setItemStateListener(this);
                selectedIndex = 0;
                break;

            default:
                break;

        }

        okCommand = new Command(
                "\u786e\u5b9a",
                Command.OK,
                1);
        // Both commands have type OK and priority 1; commandAction tells them apart by identity,
        // not by type.
        cancelCommand = new Command(
                "\u53d6\u6d88 ",
                Command.OK,
                1);
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

}
