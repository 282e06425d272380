/*
 * Guards the application with an optional password kept in record 1 of the RMS record store
 * "UserVerify". The constructor loads that record, and enabled is true only when it holds a
 * non-empty password. verify and enableUserVerify both build the same form, whose mode depends
 * only on enabled. With no password, the form asks for a new one twice. Otherwise it asks for the
 * current password, can also take a new one, and offers to turn protection off. commandAction
 * checks the input, updates enabled, userVerified and password, rewrites the record through
 * savePassword and reports to the UserVerifyListener, which must be set before any command
 * arrives.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 用户身份验证
public class UserVerify implements CommandListener, ItemStateListener
{
    /**
     * Mirrors whether record 1 holds a non-empty password; savePassword writes the password only
     * while this is true, and an empty record otherwise.
     */
    private boolean enabled=false;                    // 启用了验证
    /**
     * Set true after a correct password or after the user enables, changes or disables protection;
     * only a wrong password sets it back to false.
     */
    private boolean userVerified=false;                 // 已经验证用户
    /**
     * Stays null when the store or record is missing, so password0.equals(password) then fails for
     * every entry.
     */
    private String password=null;                    // 密码
    /**
     * Mode of the current form, fixed in showForm: true means no password exists yet and one is
     * being created.
     */
    private boolean toEnabled;                       // 要启用
    private UserVerifyListener userVerifyListener;

    private Form frmUserVerify;                    // 启动用户验证计界面
    private TextField tfPassword;                 // 验证用户密码
    private TextField tfNewPassword;              // 新密码
    private TextField tfNewPassword2;             // 新密码再次确认
    /**
     * Index of tfPassword in the form, 1 because siInfo is appended first; this item and
     * everything after it is removed after a successful change or disable.
     */
    private int iPassword;                         // 验证用户密码位置
    /**
     * Index of the first new-password field; tfNewPassword2 always sits directly after it.
     */
    private int iNewPassword;                      // 新密码位置
    private StringItem siInfo;                      // 提示信息
    private ChoiceGroup cgModify;                    // 修改用户密码按钮
    private Command cmdOk;                        // 确定按钮
    private Command cmdCancel;                    // 取消按钮
    private Command cmdDisable;                   // 去掉用户验证按钮
    private Display display;                        //显示
    private Displayable dspLast;                     //上一个界面

    // 初始化方法
    public UserVerify()
    {
        enabled=false;
        password=null;
        // loadPassword sets enabled from the stored record, overriding the defaults just assigned.
        loadPassword();
    }

    // 是否启用用户验证
    public boolean enabled()
    {
        return enabled;
    }

    // 用户是否验证通过
    public boolean userVerified()
    {
        return userVerified;
    }

    public void setListener(UserVerifyListener userVerifyListener)
    {
        this.userVerifyListener = userVerifyListener;
    }

    // 用户验证
    public void verify(Display display, Displayable dspLast)
    {
        this.display = display;
        this.dspLast = dspLast;
        // The form's mode comes from enabled, not from which entry point is called, so
        // enableUserVerify behaves the same.
        showForm();
    }

    // 启用用户验证
    public void enableUserVerify(Display display, Displayable dspLast)
    {
        this.display = display;
        this.dspLast = dspLast;
        showForm();
    }

    // 响应修改密码按钮
    public void itemStateChanged(Item item)
    {
        if(item.equals(cgModify))
        {
            boolean[] flag=new boolean[1];
            // getSelectedFlags returns how many entries are selected; cgModify has one entry, so
            // >=1 means it is checked.
            boolean modify=(cgModify.getSelectedFlags(flag)>=1);
            if(modify)
            {
                // append returns the new item's index, which is kept so the pair can be removed
                // later.
                iNewPassword=frmUserVerify.append(tfNewPassword);
                frmUserVerify.append(tfNewPassword2);
            }
            else
            {
                // Deleting the same index twice removes both fields, because tfNewPassword2 slides
                // down into the freed slot.
                frmUserVerify.delete(iNewPassword);
                frmUserVerify.delete(iNewPassword);
            }
        }
    }

    // 响应按键
    public void commandAction(Command command, Displayable displayable)
    {
        // All fields are read up front, including ones not on the form; showForm creates every
        // item in both modes, and empty text becomes "" so the equals and length checks below need
        // no null tests.
        String password0=tfPassword.getString();
        if(password0==null)
            password0="";
        String newPassword=tfNewPassword.getString();
        if(newPassword==null)
            newPassword="";
        String newPassword2=tfNewPassword2.getString();
        if(newPassword2==null)
            newPassword2="";
        boolean[] flag=new boolean[1];
        boolean modify=(cgModify.getSelectedFlags(flag)>=1);
        if(command==cmdOk)
        {
            if(toEnabled)
            {
                // A new password must be non-empty and typed identically twice; for example, ""
                // and "" is rejected.
                if(newPassword.length()!=0&&newPassword.equals(newPassword2))
                {
                    siInfo.setText(Language.getString(Language.ID_PROTECTION_OPENED)+"\n"+Language.getString(Language.ID_PASSWORD_DECLARATION));
                    // Removes both new-password fields (see itemStateChanged); only Back remains,
                    // so the user leaves through cmdCancel, which restores dspLast.
                    frmUserVerify.delete(iNewPassword);
                    frmUserVerify.delete(iNewPassword);
                    frmUserVerify.removeCommand(cmdOk);
                    enabled=true;
                    // The user who has just set the password counts as verified.
                    userVerified=true;
                    password=newPassword;
                    savePassword();
                    // 通知监听用户
                    userVerifyListener.userVerifyEnabled(enabled);
                }
                else
                    siInfo.setText(Language.getString(Language.ID_INVALID_PASSWORD_REENTER));
            }
            else if(password0.equals(password))
            {
                // The current password was correct, so the user is verified whatever happens to an
                // attempted change below.
                userVerified=true;
                if(modify==true)
                {
                    if(newPassword.length()!=0&&newPassword.equals(newPassword2))
                    {
                        siInfo.setText(Language.getString(Language.ID_PASSWORD_MODIFIED)+"\n"+Language.getString(Language.ID_PASSWORD_DECLARATION));
                        // Deletes tfPassword and every item after it; for example, with siInfo,
                        // tfPassword, cgModify and two new fields (size 5, iPassword 1), four
                        // deletions leave only siInfo.
                        while(frmUserVerify.size()>iPassword)
                            frmUserVerify.delete(iPassword);
                        frmUserVerify.removeCommand(cmdOk);
                        frmUserVerify.removeCommand(cmdDisable);
                        password=newPassword;
                        savePassword();
                    }
                    else
                        siInfo.setText(Language.getString(Language.ID_NEW_PASSWORD_INVALID));
                }
                else
                {
                    // 通知监听用户
                    userVerifyListener.userVerified(userVerified);
                    // The form is not replaced here; the listener decides what is shown next.
                    releaseRes();
                }
            }
            else
            {
                // A wrong entry also revokes any earlier verification.
                siInfo.setText(Language.getString(Language.ID_PASSWORD_INCORRECT));
                userVerified=false;
            }
        }
        else if(command==cmdCancel)
        {
            // Back always returns to dspLast and reports the current userVerified: true after a
            // successful enable, change or disable, and false if no correct password was given.
            display.setCurrent(dspLast);
            releaseRes();
            // 通知监听用户
            userVerifyListener.userVerified(userVerified);
        }
        else if(command==cmdDisable)
        {
            // Turning protection off requires the current password.
            if(password0.equals(password))
            {
                siInfo.setText(Language.getString(Language.ID_PASSWORD_CLOSED));
                while(frmUserVerify.size()>iPassword)
                    frmUserVerify.delete(iPassword);
                frmUserVerify.removeCommand(cmdOk);
                frmUserVerify.removeCommand(cmdDisable);
                enabled=false;
                userVerified=true;
                // With enabled false, savePassword writes an empty record, which loadPassword
                // reads as disabled.
                savePassword();
                // 通知监听用户
                userVerifyListener.userVerifyEnabled(enabled);
            }
            else
                siInfo.setText(Language.getString(Language.ID_PASSWORD_INVALID_NOT_CLOSE));
        }
    }

    // 显示操作界面
    private void showForm()
    {
        // No stored password means the form asks to create one; otherwise it asks for the current
        // one.
        toEnabled=!enabled;
        // 设置界面信息
        frmUserVerify=new Form(Language.getString(Language.ID_PROTECTION));
        siInfo=new StringItem(null,(toEnabled?Language.getString(Language.ID_TO_OPEN_PROTECTION):Language.getString(Language.ID_USER_VERIFICATION)));
        frmUserVerify.append(siInfo);
        // All three text fields are limited to 20 characters and masked with PASSWORD.
        tfPassword=new TextField(Language.getString(Language.ID_TO_ENTER_PASSWORD),null,20,TextField.PASSWORD);
        if(toEnabled==false)
            iPassword=frmUserVerify.append(tfPassword);
        // cgModify and the new-password fields are created in both modes, even when they are not
        // appended, so commandAction and itemStateChanged can read them.
        cgModify=new ChoiceGroup(null,ChoiceGroup.MULTIPLE);
        cgModify.append(Language.getString(Language.ID_MODIFY_PASSWORD_ALSO),null);
        if(toEnabled==false)
            frmUserVerify.append(cgModify);
        tfNewPassword=new TextField(Language.getString(Language.ID_NEW_PASSWORD),null,20,TextField.PASSWORD);
        tfNewPassword2=new TextField(Language.getString(Language.ID_NEW_PASSWORD_AGAIN),null,20,TextField.PASSWORD);
        if(toEnabled)
        {
            // In enable mode siInfo is at 0, so the new fields land at 1 and 2.
            iNewPassword=frmUserVerify.append(tfNewPassword);
            frmUserVerify.append(tfNewPassword2);
        }
        cmdOk=new Command(Language.getString(Language.ID_OK),Command.OK,1);
        cmdCancel=new Command(Language.getString(Language.ID_BACK),Command.BACK,2);
        frmUserVerify.addCommand(cmdOk);
        frmUserVerify.addCommand(cmdCancel);
        // Offered only when a password exists, since turning protection off needs it.
        cmdDisable=new Command(Language.getString(Language.ID_TO_CLOSE_PROTECTION),Command.SCREEN,3);
        if(toEnabled==false)
            frmUserVerify.addCommand(cmdDisable);
        frmUserVerify.setCommandListener(this);
        frmUserVerify.setItemStateListener(this);
        // 显示
        display.setCurrent(frmUserVerify);
    }

    // 释放资源
    private void releaseRes()
    {
        // Drops the references to the form and its items; the next showForm rebuilds them.
        frmUserVerify=null;
        siInfo=null;
        tfPassword=null;
        cgModify=null;
        tfNewPassword=null;
        tfNewPassword2=null;
        cmdOk=null;
        cmdCancel=null;
        cmdDisable=null;
        System.gc();
    }

    // 读入密码
    private void loadPassword()
    {
        // Starts from null so a missing record leaves no earlier value behind.
        password=null;
        try
        {
            // With createIfNecessary false, a missing store throws a RecordStoreException
            // subclass, which is handled below as disabled.
            RecordStore rs=RecordStore.openRecordStore("UserVerify",false);
            // Record 1 is the only record used; an absent record also throws a
            // RecordStoreException subclass.
            byte[] data=rs.getRecord(1);
            if(data!=null)
                password=new String(data);
            rs.closeRecordStore();
            // An empty record, as written when protection is turned off, means protection is off.
            if(password!=null&&password.equals("")!=true)
                enabled=true;
            else
                enabled=false;
        }
        catch(RecordStoreException e)
        {
            enabled=false;
            password=null;
        }
    }

    // 保存密码
    private void savePassword()
    {
        try
        {
            RecordStore rs=RecordStore.openRecordStore("UserVerify",true);
            // 新建用户密码记录
            try
            {
                // Probes for record 1; InvalidRecordIDException means it does not exist yet.
                rs.getRecord(1);
            }
            catch(InvalidRecordIDException e)
            {
                // In a fresh store the first added record gets ID 1, which setRecord below then
                // overwrites.
                rs.addRecord(null,0,0);
            }
            if(enabled)
            {
                // getBytes here and new String in loadPassword both use the platform default
                // encoding, so the value round-trips on one device.
                byte[] data=password.getBytes();
                rs.setRecord(1,data,0,data.length);
            }
            else
                rs.setRecord(1,new byte[0],0,0);
            rs.closeRecordStore();
        }
        catch(RecordStoreException e){}
    }
}
