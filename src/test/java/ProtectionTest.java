/*
 * Drives the paid edition's password lock through the Midlet helper. protect sets a password and
 * returns to the welcome form; restartAtPasswordForm starts the MIDlet again over the same record
 * stores, where the stored password puts the verification form first. Each test types into that
 * form's text fields, presses a command and checks the message string items shown next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The password lock of a paid edition (jobs 9-12), on the tests' paid index.
 */
public class ProtectionTest {

    /** Types the texts into the form's text fields, in order. */
    private static void type(String[] texts) {
        // Texts go to text fields only, in form order, so the array needs one text a field.
        Form frmVerify = (Form) Midlet.current();
        int nField = 0;
        for (int i = 0; i < frmVerify.size(); i++) {
            if (frmVerify.get(i) instanceof TextField) {
                ((TextField) frmVerify.get(i)).setString(texts[nField++]);
            }
        }
    }

    private static String info() {
        return Midlet.text((Form) Midlet.current());
    }

    /** Starts the paid edition and turns protection on with that password. */
    private static void protect(String strPassword) throws Exception {
        // A fresh start clears the record stores, so each test sets its own password.
        Midlet.start(Midlet.PAID);
        Midlet.press("Protect");
        // Once as the new password and once to confirm it.
        type(new String[] {strPassword, strPassword});
        Midlet.press("Ok");
        // Back leaves the message form for the welcome form.
        Midlet.press("Back");
    }

    /** Starts again, so the password form shows first. */
    private static void restartAtPasswordForm() throws Exception {
        Midlet.restart();
        assertEquals("User verification:\n", info());
    }

    @Test
    public void protectAsksTwiceAndTurnsProtectionOn() throws Exception {
        Midlet.start(Midlet.PAID);
        Form frmWelcome = (Form) Midlet.current();
        Midlet.press("Protect");
        assertEquals("Please enter new password to enable protection:\n", info());
        type(new String[] {"one", "two"});
        Midlet.press("Ok");
        // Two different passwords are refused, and so is an empty one typed twice.
        assertEquals("Password incorrect! Reenter please:\n", info());
        type(new String[] {"", ""});
        Midlet.press("Ok");
        assertEquals("Password incorrect! Reenter please:\n", info());
        type(new String[] {"pw", "pw"});
        Midlet.press("Ok");
        assertTrue(info().startsWith("Protection by password is now enabled!\n"));
        // Once the password is set, the form offers only Back.
        assertNull(Midlet.command(Midlet.current(), "Ok"));
        Midlet.press("Back");
        // The same welcome form object comes back, now without Protect and still with Go.
        assertTrue(Midlet.current() == frmWelcome);
        assertNull(Midlet.command(frmWelcome, "Protect"));
        assertNotNull(Midlet.command(frmWelcome, "Go"));
    }

    @Test
    public void startAsksForThePassword() throws Exception {
        protect("pw");
        restartAtPasswordForm();
        type(new String[] {"wrong"});
        Midlet.press("Ok");
        // A wrong password keeps the form up with a message.
        assertTrue(info().startsWith("The password is incorrect!\n"));
        type(new String[] {"pw"});
        Midlet.press("Ok");
        Form frmWelcome = (Form) Midlet.current();
        // The right one opens the paid index's welcome form.
        assertTrue(Midlet.text(frmWelcome).startsWith("Test Book\nTest edition.\n"));
        assertNull(Midlet.command(frmWelcome, "Protect"));

        restartAtPasswordForm();
        // Back from the password form ends the MIDlet.
        Midlet.press("Back");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof FormBook);
    }

    @Test
    public void modifyPasswordStoresTheNewOne() throws Exception {
        protect("pw");
        restartAtPasswordForm();
        Form frmVerify = (Form) Midlet.current();
        ChoiceGroup cgModify = (ChoiceGroup) frmVerify.get(2);
        assertEquals("And modify password", cgModify.getString(0));
        // At first the form holds its message, the password field and this choice.
        assertEquals(3, frmVerify.size());
        cgModify.setSelectedIndex(0, true);
        // Checking the box from code notifies nobody, so the change is fired to make the form add
        // the new and confirm fields.
        Midlet.changed(frmVerify, cgModify);
        assertEquals(5, frmVerify.size());

        // Old password, new one and its confirmation; a mismatch leaves the old password stored.
        type(new String[] {"pw", "new", "other"});
        Midlet.press("Ok");
        assertEquals("The new password is invalid and old password is not modified!\n", info());
        type(new String[] {"pw", "new", "new"});
        Midlet.press("Ok");
        assertTrue(info().startsWith("The Password has been modified successfully!\n"));
        Midlet.press("Back");

        restartAtPasswordForm();
        type(new String[] {"pw"});
        Midlet.press("Ok");
        // After the change the old password no longer gets in.
        assertTrue(info().startsWith("The password is incorrect!\n"));
        type(new String[] {"new"});
        Midlet.press("Ok");
        assertTrue(Midlet.text((Form) Midlet.current()).startsWith("Test Book\n"));
    }

    @Test
    public void disableProtectionWithTheRightPassword() throws Exception {
        protect("pw");
        restartAtPasswordForm();
        type(new String[] {"wrong"});
        Midlet.press("Disable Protection");
        // A wrong password leaves protection on.
        assertEquals("The password is incorrect,protection is not disabled!\n", info());
        type(new String[] {"pw"});
        Midlet.press("Disable Protection");
        assertEquals("Protection by password is now disabled!\n", info());
        Midlet.press("Back");
        // With protection off, the welcome form offers Protect again.
        assertNotNull(Midlet.command(Midlet.current(), "Protect"));

        // A restart now goes straight to the welcome form.
        Midlet.restart();
        Form frmWelcome = (Form) Midlet.current();
        assertTrue(Midlet.text(frmWelcome).startsWith("Test Book\n"));
        assertNotNull(Midlet.command(frmWelcome, "Protect"));
    }
}
