/*
 * MIDlet entry point that builds the welcome form and puts user verification in front of it when
 * needed. startApp creates BookList and UserVerify, registers itself as the verification listener,
 * and fills the form with the book name and memo plus the about text. UserVerify later reports
 * back through userVerified and userVerifyEnabled. The read and exit commands open the book list
 * or end the app.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// 这不是个正式的表单，而是程序的起始页。
public class FormBook extends MIDlet implements CommandListener,
			UserVerifyListener {

	// 主屏幕
	private Display display;
	private Form frmWelcome;
	private Command cmdGo;
	private Command cmdExit;
	private Command cmdEnableUV;

	// 图书列表
	private BookList bookList;
	// 用户身份验证
	private UserVerify userVerify;

	public FormBook() {
	}

	// 主程序开始，显示起始页
	public void startApp() throws MIDletStateChangeException {
		// 构造图书列表对象
		bookList = new BookList();
		// 构造用户身份验证对象
		userVerify = new UserVerify();
		// 为身份验证事件处理设置监听者
		userVerify.setListener(this);

		// 构造这个程序的主屏，包括命令按钮和图书介绍等
		display = Display.getDisplay(this);
		cmdGo = new Command(Language.getString(Language.ID_READ_BOOK),
				Command.OK, 1);
		cmdExit = new Command(Language.getString(Language.ID_EXIT),
				Command.EXIT, 2);
		cmdEnableUV = new Command(Language.getString(Language.ID_PROTECTION),
				Command.SCREEN, 3);
		frmWelcome = new Form(null);
		// The read and protection commands appear only when at least one book exists; protection
		// also needs a paid book with verification still off.
		if (bookList.numberOfBooks() > 0) {
			frmWelcome.append(bookList.bookName() + "\n" + bookList.bookMemo());
			frmWelcome.addCommand(cmdGo);
			if (bookList.paid() && (!userVerify.enabled())) {
				frmWelcome.addCommand(cmdEnableUV);
			}
		}
		frmWelcome.append(Language.getString(Language.ID_ABOUT));
		frmWelcome.addCommand(cmdExit);
		frmWelcome.setCommandListener(this);

		// 显示主屏
		if (bookList.paid() && userVerify.enabled()
				&& (!userVerify.userVerified())) {
			// 如果图书收费，且用户身份验证已经开启，且没有通过用户身份验证，则进行用户身份验证
			userVerify.verify(display, frmWelcome);
		} else {
			// 免费版 或 收费版但用户身份验证未开启 或 收费图书经过身份验证
			display.setCurrent(frmWelcome);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	// 命令事件处理
	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdGo) {
			bookList.show(display, frmWelcome); // 显示图书列表
		} else if (command == cmdEnableUV) {
			userVerify.enableUserVerify(display, frmWelcome);	// 开启用户身份验证
		} else if (command == cmdExit) {
			notifyDestroyed();	// 终止程序
		}
	}

	// 用户身份验证结束的处理
	public void userVerified(boolean ok) {
		if (ok) {
			display.setCurrent(frmWelcome);	// 通过验证，继续浏览程序
		} else {
			// A failed verification ends the app instead of showing the form.
			notifyDestroyed();	// 没通过验证，终止程序
		}
	}

	// 开启用户身份验证后的动作
	public void userVerifyEnabled(boolean enabled) {
		// Keeps the protection command present only while verification is off.
		if (enabled) {
			// 已经开启，不需要再有“开启”选择了
			frmWelcome.removeCommand(cmdEnableUV);
		} else {
			frmWelcome.addCommand(cmdEnableUV);
		}
	}
	
}
