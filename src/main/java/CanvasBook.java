/*
 * Shows one book page at a time on a full-screen canvas and lets the reader page, jump, bookmark
 * and search. The constructor derives a row and column grid from the medium monospace font.
 * setBook passes that grid to Book and must run before show. Book then supplies Page objects,
 * which goPosition, goNextPage and goPrevPage store in page before repainting. paint draws a
 * progress bar with red bookmark ticks along the top and wraps the page text into rows.
 * NewBookmark, BookmarkList and Search call back through the listener methods, and goBack saves
 * the current spot through ExitPosition before returning to the previous screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 显示一本书内容的画布
class CanvasBook extends Canvas implements CommandListener,
			BookmarkListener, SearchListener {

	private final int WHITE = 0xFFFFFF;
	private final int BLACK = 0x000000;
	private final int RED = 0xFF0000;
	private final int GREEN = 0x00FF00;
	private final int BLUE = 0x0000FF;
	private final int GRAY = 0xCCCCCC;
	private final int CYAN = 0x00FFFF;

	private Book book = null;
	private Page page = null;

	private NewBookmark newBookmark;
	private BookmarkList bookmarkList;
	private Search search;

	private Font fntMono = null;
	private int canvasWidth;
	private int canvasHeight;
	private int rows;
	private int cols;
	private int rowHeight;
	private int topMargin;
	private int leftMargin;
	private int maxBytes;
	private final int indicatorHeight = 2;
	private final int bookmarkHeight = 3;
	/**
	 * Height in pixels of the strip at the top of the canvas where a tap jumps to a position in
	 * the book.
	 */
	private final int touchHeight = 12;

	private Command cmdBack;
	private Command cmdFirst;
	private Command cmdNext;
	private Command cmdPrev;
	private Command cmdNewBookmark;
	private Command cmdBookmarkList;
	private Command cmdSearch;

	private Display display;
	private Displayable dspLast;
	
	// 构造函数
	public CanvasBook() {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// 根据画布的宽度和高度，为显示图书内容排版
		fntMono = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		// 5个中文字符共10个西文字符宽，得出单个西文字符的宽度
		int charWidth = fntMono.stringWidth("作者王小明") / 10;
		// Example: a 240-pixel canvas with a 12-pixel char width gives 20 columns and no left
		// margin; with an 11-pixel width it gives 21 columns and a margin of (240 % 11) / 2 = 4.
		cols = canvasWidth / charWidth;
		leftMargin = (canvasWidth % charWidth) / 2;
		rowHeight = fntMono.getHeight();
		rows = canvasHeight / rowHeight;
		topMargin = (canvasHeight - rows * rowHeight) / 2;
		// Keeps the first text row below the indicator bar, which is drawn from y 0 to 2.
		if (topMargin < indicatorHeight) topMargin = indicatorHeight;
		// Byte budget handed to Book for each page; 10 rows of 20 columns give 10 * 22 * 2 = 440.
		maxBytes = rows * (cols + 2) * 2;

		// 初始化命令按钮
		cmdNext = new Command(Language.getString(Language.ID_NEXT_PAGE),
				Command.OK, 1);
		cmdPrev = new Command(Language.getString(Language.ID_PREV_PAGE),
				Command.SCREEN, 2);
		cmdFirst = new Command(Language.getString(Language.ID_GO_HOME),
				Command.SCREEN, 3);
		cmdBack = new Command(Language.getString(Language.ID_BACK),
				Command.BACK, 3);
		cmdNewBookmark = new Command(
				Language.getString(Language.ID_ADD_BOOKMARK),
				Command.SCREEN, 4);
		cmdBookmarkList = new Command(
				Language.getString(Language.ID_BOOKMARK_LIST), Command.SCREEN, 4);
		cmdSearch = new Command(Language.getString(Language.ID_SEARCH_TEXT),
				Command.SCREEN, 5);

		addCommand(cmdNext);
		addCommand(cmdPrev);
		addCommand(cmdFirst);
		addCommand(cmdBack);
		addCommand(cmdNewBookmark);
		addCommand(cmdBookmarkList);
		addCommand(cmdSearch);
		
		setCommandListener(this);
	}

	// 设置画布显示的图书
	public void setBook(Book book) {
		this.book = book;
		// Book needs the grid before any page is requested.
		book.setPageParameters(rows, cols, maxBytes);
		newBookmark = new NewBookmark(book.length());
		bookmarkList = new BookmarkList(book.file(), book.length());
		search = new Search();
	}
	
	public Book getBook() {
		return book;
	}
	
	// 显示画布及画布要显示的图书，并跳到指定位置
	public void show(Display display, Displayable dspLast, int position) {
		this.display = display;
		this.dspLast = dspLast;
		
		display.setCurrent(this);
		
		// page stays null until this call, and paint shows the invalid-page message while it is
		// null.
		goPosition(position);
	}
	
	// 跳回调用程序
	private void goBack() {
		ExitPosition.chapter = book.file();
		// Reads page, so a page must already have been loaded.
		ExitPosition.position = page.position;
		ExitPosition.save();
		book.close();
		display.setCurrent(dspLast);
	}

	// 浏览前页
	private void goPrevPage() {
		page = book.getPrevPage();
		repaint();
	}

	// 浏览后页
	private void goNextPage() {
		page = book.getNextPage();
		repaint();
	}

	// 跳转到指定位置
	private void goPosition(int position) {
		page = book.getPageAt(position);
		repaint();
	}

	// 添加书签
	private void addBookmark() {
		Bookmark bookmark = new Bookmark();
		bookmark.position = page.position;
		// The title is the first 20 characters of the page text, or all of it if the text is
		// shorter.
		bookmark.setTitle(page.text.substring(0, Math.min(20, page.text.length())));
		newBookmark.show(bookmark, display, this);
	}

	// 显示书签列表
	private void showBookmarkList() {
		bookmarkList.show(display, this);
	}

	// 显示搜索页
	private void showSearch() {
		search.show(book, display, this);
	}
	
	// 命令事件处理
	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdBack) {
			goBack();	// 后向
		} else if (command == cmdFirst) {
			goPosition(0);	// 跳到首页
		} else if (command == cmdNext) {
			goNextPage();	// 下一页
		} else if (command == cmdPrev) {
			goPrevPage();	// 上一页
		} else if (command == cmdNewBookmark) {
			addBookmark();	// 添加书签
		} else if (command == cmdBookmarkList) {
			showBookmarkList();	// 显示书签列表
		} else if (command == cmdSearch) {
			showSearch();	// 显示搜索页
		}
	}

	// 按键事件处理
	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.LEFT:
			goPrevPage();  // 上一页
			break;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			goNextPage();	// 下一页
			break;
		case Canvas.FIRE:
			addBookmark();	// 添加书签
			break;
		}
	}

	// 按下的键重复事件处理
	protected void keyRepeated(int keyCode) {
		// Holding a key keeps paging or adding bookmarks, just as repeated presses would.
		keyPressed(keyCode);
	}

	// 屏幕触屏事件处理
	protected void pointerPressed(int x, int y) {
		// Only taps within touchHeight pixels of the top count. The tap's x is scaled to a book
		// offset and the current page length is subtracted; for example, width 240, length 24000
		// and a tap at x 120 give 12000 minus page.length.
		if ((book != null) && (book.length() > 0) 
				&& (y >= 0) && (y <= touchHeight))
			// 跳转到按照触屏坐标计算出来的书中的位置
			goPosition(x * book.length() / canvasWidth - page.length);
	}

	// 添加一个书签后的动作
	public void newBookmark(Bookmark bookmark) {
		bookmarkList.addBookmark(bookmark);
	}

	// 从书签列表中选择一个书签后的动作
	public void gotoBookmark(Bookmark bookmark) {
		goPosition(bookmark.position);
	}

	// 从搜索页中搜索后的动作
	public void searchResult(int position) {
		goPosition(position);
	}

	// 画笔一般动作
	public void paint(Graphics g) {
		System.gc();	// 重新进行内存垃圾回收操作
		g.setColor(WHITE);
		g.fillRect(0, 0, canvasWidth, canvasHeight);	// 首先要填充整个画布为白色

		if ((book == null) || (book.length() == 0) || (page == null)
				|| (page.text == null)) {
			// 出错处理
			g.setColor(BLACK);
			g.drawString(Language.getString(Language.ID_INVALID_PAGE), 0, 0,
					Graphics.TOP | Graphics.LEFT);
		} else {
			// 显示位置指示轴框架
			g.setColor(GRAY);
			g.drawRect(0, 0, canvasWidth, indicatorHeight);
			// 显示位置指示轴
			g.setColor(BLUE);
			// The bar reaches the end of the shown page: position 1000, page length 500 and book
			// length 6000 on 240 pixels fill 60 pixels.
			g.fillRect(0, 0, (canvasWidth * (page.position + page.length))
					/ book.length(), indicatorHeight);
			// 显示书签指示
			g.setColor(RED);
			if (bookmarkList != null) {
				for (int i = 0; i < bookmarkList.size(); i++) {
					Bookmark bookm = bookmarkList.bookmarkAt(i);
					// Each tick sits at the bookmark position plus the current page length, scaled
					// the same way as the bar.
					int activeIndicatorPos = (canvasWidth * (bookm.position + page.length))
							/ book.length();
					g.drawLine(activeIndicatorPos, 0, activeIndicatorPos,
							bookmarkHeight);
				}
			}
			g.setFont(fntMono);
			g.setColor(BLACK);
			// 在画布上一行一行的显示图书内容
			int index = 0;
			int row = 0;
			String text = page.text;
			int max = text.length();
			while ((index < max) && (row < rows)) {
				int width = 0;
				StringBuffer line = new StringBuffer("");
				// A row ends when width reaches cols - 1, at a newline or at the end of the text;
				// a two-column char added at width cols - 2 brings the row to cols.
				while ((index < max) && (width < (cols - 1))) {
					char chr = text.charAt(index++);
					if (chr == '\r') {	// 跳过\r
						continue;
					} else if (chr == '\n') {	// 遇到\n结束本行
						break;
					}
					line.append(chr);
					// Chars 1 to 255 count as one column and all others as two.
					if ((chr > 0) && (chr < 256)) {
						width++;	// 英文占一个字符
					} else {
						width += 2;	// 其余全按2个西文字符的中文计算
					}
				}
				// Empty lines are not drawn and use no row, so blank lines in the text leave no
				// gap.
				if (line.length() > 0) {
					g.drawString(line.toString(), leftMargin, row * rowHeight
							+ topMargin, Graphics.TOP | Graphics.LEFT);
					row++;
				}
			}
		}
	}
	
}
