import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the program as Forum.main starts it, against the server stand-in, and works it with
// the events a user's clicks and keys would send.
public class ForumTest {

	private static HttpServer server;
	/**
	 * Collects every byte written to System.out, including the showDocument lines ForumStub
	 * prints; it only grows, so a test notes its size first and reads just what came after.
	 */
	private static ByteArrayOutputStream said = new ByteArrayOutputStream();
	/**
	 * Only counts up, so the names run forum1, forum2 and so on.
	 */
	private static int forums;

	/**
	 * Sent as NAME on every request and to the program as name=, so it picks this test's board.
	 */
	private String name;
	private Frame frame;
	private Forum forum;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 takes a free port; "secret" is the password that update and delete must carry.
		server = ForumServer.start(0, "src/main/resources", "secret");
		final PrintStream out = System.out;
		// Tees each byte to the captured buffer and to the console, with autoflush on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				said.write(b);
				out.write(b);
			}
		}, true));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void newForum() {
		name = "forum" + ++forums;
	}

	@After
	public void close() throws Exception {
		if (forum != null) {
			forum.stop();
			// Disposing on the event thread makes the frame undisplayable, so a later start skips
			// it when it searches Frame.getFrames.
			EventQueue.invokeAndWait(() -> frame.dispose());
		}
	}

	// --- the jobs ---

	@Test
	public void startOpensTheWindowAndLoadsTheTree() throws Exception {
		thread("Hello", "first");
		// Marks the output so far, so only this start is checked for a printed exception.
		int before = said.size();
		start();
		assertTrue(frame.isShowing());
		List<Component> parts = Arrays.asList(forum.getComponents());
		for (Component c : new Component[] {forum.iconbar, forum.tree, forum.hscrollTree, forum.vscrollTree,
				forum.messageInfo, forum.message, forum.hscrollMsg, forum.vscrollMsg}) {
			assertTrue(parts.contains(c));
		}
		assertEquals("Hello", forum.TreeAnchor.text);
		assertFalse(forum.tree.fError);
		assertFalse(forum.tracker.isErrorAny());
		assertFalse(forum.iconbar.tracker.isErrorAny());
		assertFalse(forum.messageInfo.tracker.isErrorAny());
		assertFalse(said.toString().substring(before).contains("Exception"));
	}

	@Test
	public void treeShowsThreadsNewestFirstWithNestedRepliesAndCounts() throws Exception {
		// Ids come in posting order, so Older has the lower id and the replies nest Older > First
		// reply > Deeper, plus Second reply under Older.
		int older = thread("Older", "o");
		thread("Newer", "n");
		int reply = reply(older, "First reply", "r");
		reply(reply, "Deeper", "d");
		reply(older, "Second reply", "s");
		start();
		// Threads list newest first: Newer, posted last, is the anchor.
		assertEquals("Newer", forum.TreeAnchor.text);
		ForumTreeItem item = forum.TreeAnchor.next;
		assertEquals("Older", item.text);
		// Counts all descendants, not only direct replies: First reply, Deeper and Second reply
		// make 3.
		assertEquals(3, item.subitems);
		// Replies also come newest first, so Second reply precedes First reply.
		assertEquals("Second reply", item.child.text);
		assertEquals("First reply", item.child.next.text);
		assertEquals(1, item.child.next.subitems);
		assertEquals("Deeper", item.child.next.child.text);
		assertFalse(item.isExpanded);
		// A click on the symbol toggles the item, so two clicks leave it collapsed again.
		expand(item);
		assertTrue(item.isExpanded);
		expand(item);
		assertFalse(item.isExpanded);
		select(forum.TreeAnchor);
		assertTrue(forum.TreeAnchor.isSelected);
		assertSame(forum.TreeAnchor, forum.tree.itemSelected);
	}

	@Test
	public void selectingLoadsTheTextOnceAndKeepsIt() throws Exception {
		int id = thread("Lines", "line one\nline two");
		thread("Other", "other");
		start();
		ForumTreeItem item = find("Lines");
		assertNull(item.msg);
		select(item);
		assertEquals("line one\nline two", item.msg);
		assertFalse(forum.message.fError);
		// a second click shows the kept text: the server, which no longer has it, is not asked
		delete(id);
		// Selecting another item first makes the next click on item a fresh selection.
		select(find("Other"));
		select(item);
		assertEquals("line one\nline two", item.msg);
		assertFalse(forum.message.fError);
	}

	@Test
	public void linksAreFoundHoveredAndHandedToTheBrowser() throws Exception {
		// The comma after the address and the full stop after the mail address must stay out of
		// the links.
		thread("Links", "see http://example.com/x, or mail bob@example.net.");
		start();
		select(find("Links"));
		assertEquals(2, forum.message.links.size());
		ForumLink http = (ForumLink) forum.message.links.elementAt(0);
		ForumLink mail = (ForumLink) forum.message.links.elementAt(1);
		assertEquals("http://example.com/x", http.strLink);
		assertEquals("bob@example.net", mail.strLink);
		assertEquals("mailto:bob@example.net", mail.link.toString());
		// The expected left edge is the pixel width of the text before the address plus 4.
		assertEquals(forum.FMMsg.stringWidth("see http://example.com/x, or mail ") + 4, mail.x1);
		// One and two pixels inside the link's box count as hovering it.
		mouse(forum.message, MouseEvent.MOUSE_MOVED, mail.x1 + 1, mail.y1 + 2);
		assertSame(mail, forum.message.activeLink);
		int before = said.size();
		mouse(forum.message, MouseEvent.MOUSE_PRESSED, mail.x1 + 1, mail.y1 + 2);
		// ForumStub prints the URL and then the target, here Forum.
		assertTrue(said.toString().substring(before).contains("showDocument mailto:bob@example.net Forum"));
		// Twenty pixels right of and below the http link falls on no link, which clears the active
		// one.
		mouse(forum.message, MouseEvent.MOUSE_MOVED, http.x2 + 20, http.y2 + 20);
		assertNull(forum.message.activeLink);
	}

	@Test
	public void authorButtonsWorkOnlyWhenTheItemHasThem() throws Exception {
		post("TITLE=Full&MSG=m&EMAIL=ann%40example.net&URL=http%3A%2F%2Fexample.net%2F");
		thread("Bare", "m");
		start();
		ForumMessageInfo info = forum.messageInfo;
		// Left edges of the two author buttons, counted from the right: the first 34 pixels in,
		// the second a further 48 plus the width of "WebPage".
		int x1 = info.getWidth() - 34;
		int x2 = x1 - 48 - forum.FMMsg.stringWidth("WebPage");
		select(find("Full"));
		// The pixel at x2+12, 19 takes one exact color for an item with an address and another for
		// a bare one.
		assertEquals(new Color(0x3366cc).getRGB(), paint(info).getRGB(x2 + 12, 19));
		mouse(info, MouseEvent.MOUSE_MOVED, x2 + 5, 10);
		assertTrue(has(paint(info), forum.colHelpBg));
		int before = said.size();
		// Both presses on Full each hand a URL to the browser; the order of the two lines is not
		// checked.
		mouse(info, MouseEvent.MOUSE_PRESSED, x2 + 5, 10);
		mouse(info, MouseEvent.MOUSE_PRESSED, x1 + 5, 10);
		String out = said.toString().substring(before);
		assertTrue(out.contains("showDocument mailto:ann@example.net Forum"));
		assertTrue(out.contains("showDocument http://example.net/ Forum"));
		select(find("Bare"));
		assertEquals(new Color(0xa0b8e8).getRGB(), paint(info).getRGB(x2 + 12, 19));
		before = said.size();
		mouse(info, MouseEvent.MOUSE_PRESSED, x2 + 5, 10);
		assertFalse(said.toString().substring(before).contains("showDocument"));
	}

	@Test
	public void scrollbarsMoveByArrowPageAndDragAndHideWhenAllFits() throws Exception {
		// The 200 x's make the first line wider than the view and the 40 more lines make the text
		// taller, so both message scrollbars get a size under 100.
		StringBuilder text = new StringBuilder("x".repeat(200));
		for (int i = 0; i < 40; i++) {
			text.append("\nline ").append(i);
		}
		thread("Long", text.toString());
		start();
		ForumVScroll tree = forum.vscrollTree;
		// A size of 100 means all of the tree fits, so a press near the bottom leaves pos at 0.
		assertEquals(100.0, tree.size, 0);
		mouse(tree, MouseEvent.MOUSE_PRESSED, 8, tree.getHeight() - 4);
		assertEquals(0.0, tree.pos, 0);
		select(find("Long"));
		ForumVScroll v = forum.vscrollMsg;
		assertTrue(v.size < 100);
		mouse(v, MouseEvent.MOUSE_PRESSED, 8, v.getHeight() - 4);
		double arrow = v.pos;
		assertTrue(arrow > 0);
		// Twenty pixels above the bottom lies between the thumb and the arrow, which must move
		// further than the arrow did.
		mouse(v, MouseEvent.MOUSE_PRESSED, 8, v.getHeight() - 20);
		double page = v.pos;
		assertTrue(page > arrow);
		// Two pixels below the thumb's top grips it; dragging 30 pixels down scrolls further
		// still.
		int y = v.y1 + 2;
		mouse(v, MouseEvent.MOUSE_PRESSED, 8, y);
		mouse(v, MouseEvent.MOUSE_DRAGGED, 8, y + 30);
		assertTrue(v.pos > page);
		ForumHScroll h = forum.hscrollMsg;
		assertTrue(h.size < 100);
		// Four pixels inside the last 16 at the right end, which the test treats as the right
		// arrow.
		mouse(h, MouseEvent.MOUSE_PRESSED, h.getWidth() - 16 - 4, 8);
		assertTrue(h.pos > 0);
	}

	@Test
	public void newThreadIsPostedOnlyWhenComplete() throws Exception {
		start();
		icon(8);
		assertTrue(forum.fDialogOpen);
		ForumDialog dialog = forum.dialog;
		// A title and a message are not enough: Ok waits for a choice in cMessage.
		assertFalse(dialog.bOk.isEnabled());
		type(dialog.tTitle, "My question");
		type(dialog.tMessage, "Why?");
		assertFalse(dialog.bOk.isEnabled());
		// Enter in a field posts no more than Ok would
		dispatch(dialog.tTitle, new KeyEvent(dialog.tTitle, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertTrue(forum.fDialogOpen);
		choose(0);
		assertTrue(dialog.bOk.isEnabled());
		press(dialog.bOk);
		assertFalse(forum.fDialogOpen);
		ForumTreeItem item = find("My question");
		// Choice 0 gives a new thread the question image.
		assertSame(forum.imgQuestion, item.image);
		icon(8);
		// Reopening starts again with Ok disabled.
		assertFalse(dialog.bOk.isEnabled());
		type(dialog.tTitle, "Never sent");
		type(dialog.tMessage, "n");
		choose(0);
		press(cancel());
		assertFalse(forum.fDialogOpen);
		icon(8);
		assertFalse(dialog.bOk.isEnabled());
		press(cancel());
		// After a reload only the thread posted with Ok is on the server; the cancelled one never
		// was.
		icon(108);
		assertNull(find("Never sent"));
		assertEquals(item.id, forum.TreeAnchor.id);
		assertNull(forum.TreeAnchor.next);
	}

	@Test
	public void replyQuotesTheMessageAndNestsUnderIt() throws Exception {
		thread("First", "f");
		int id = thread("Topic", "a\nb");
		start();
		// the reload remembers id 1, which the new entry must not take
		select(find("First"));
		icon(108);
		select(find("Topic"));
		icon(48);
		ForumDialog dialog = forum.dialog;
		assertEquals("Re: Topic", dialog.tTitle.getText());
		assertEquals("> a\n> b", dialog.tMessage.getText());
		// The percent sign must survive the trip to the server and back into the tree.
		type(dialog.tTitle, "Re: 100% Topic");
		type(dialog.tName, "Bob");
		assertTrue(dialog.bOk.isEnabled());
		press(dialog.bOk);
		assertFalse(forum.fDialogOpen);
		// Posting a reply leaves the selection on the message replied to.
		assertEquals(id, forum.tree.itemSelected.id);
		ForumTreeItem topic = find("Topic");
		ForumTreeItem reply = topic.child;
		// First has id 1 and Topic id 2, so the reply must take 3.
		assertEquals(id + 1, reply.id);
		assertEquals("Re: 100% Topic", reply.text);
		assertEquals("Bob", reply.name);
		assertSame(forum.imgAnswer, reply.image);
		expand(topic);
		select(reply);
		icon(48);
		// Replying to a title that already begins with "Re: " keeps it as it is, with no second
		// prefix.
		assertEquals("Re: 100% Topic", dialog.tTitle.getText());
	}

	@Test
	public void reloadKeepsTheSelectionAndItsText() throws Exception {
		int id = thread("Kept", "kept text");
		start();
		select(find("Kept"));
		thread("Added", "later");
		icon(108);
		assertNotNull(find("Added"));
		assertEquals(id, forum.tree.itemSelected.id);
		assertTrue(forum.tree.itemSelected.isSelected);
		// The text read before the reload stays on the kept item, so it is not asked for again.
		assertEquals("kept text", forum.tree.itemSelected.msg);
		// a reply now quotes the text, not "null"
		icon(48);
		assertEquals("> kept text", forum.dialog.tMessage.getText());
	}

	@Test
	public void updateNeedsTheRightPasswordAndChangesTheMessage() throws Exception {
		// The plus signs decode to spaces on the server.
		post("TITLE=Hello+world&PERSON=Ann&EMAIL=ann%40example.net&URL=http%3A%2F%2Fexample.net%2F&MSG=old+text");
		// Coming after the defaults, isadmin=YES overrides Forum.properties and enables update and
		// delete.
		start("isadmin=YES");
		select(find("Hello world"));
		icon(168);
		ForumDialog dialog = forum.dialog;
		assertEquals("Hello world", dialog.tTitle.getText());
		assertEquals("Ann", dialog.tName.getText());
		assertEquals("ann@example.net", dialog.tEMail.getText());
		assertEquals("http://example.net/", dialog.tURL.getText());
		assertEquals("old text", dialog.tMessage.getText());
		type(dialog.tTitle, "Hello there");
		// An update also needs a password before Ok is enabled.
		assertFalse(dialog.bOk.isEnabled());
		type(dialog.tPwd, "wrong");
		assertTrue(dialog.bOk.isEnabled());
		press(dialog.bOk);
		// The server answers 403 for a wrong password; the dialog stays open and shows the status
		// while the tree keeps the old title.
		assertTrue(forum.fDialogOpen);
		assertTrue(dialog.lError.getWidth() > 0);
		assertTrue(dialog.lError.getText().contains("403"));
		assertNotNull(find("Hello world"));
		type(dialog.tPwd, "secret");
		press(dialog.bOk);
		assertFalse(forum.fDialogOpen);
		ForumTreeItem item = find("Hello there");
		assertEquals("Ann", item.name);
		// The text was not edited, so the update keeps it.
		assertEquals("old text", item.msg);
	}

	@Test
	public void deleteRemovesTheMessageOrTheWholeThread() throws Exception {
		int topic = thread("Topic", "t");
		int middle = reply(topic, "Middle", "m");
		reply(middle, "Leaf", "l");
		thread("Other", "o");
		start("isadmin=YES");
		ForumDialog dialog = forum.dialog;
		expand(find("Topic"));
		select(find("Middle"));
		icon(208);
		// The delete dialog shows the message read-only and adds the delete-tree checkbox.
		assertFalse(dialog.tTitle.isEditable());
		assertFalse(dialog.tMessage.isEditable());
		assertSame(dialog, dialog.cDelTree.getParent());
		assertFalse(dialog.bOk.isEnabled());
		type(dialog.tPwd, "secret");
		press(dialog.bOk);
		assertFalse(forum.fDialogOpen);
		// Deleted alone, Middle's reply Leaf moves up to Topic, as the server reparents direct
		// replies.
		assertNull(find("Middle"));
		assertEquals("Leaf", find("Topic").child.text);
		assertNull(forum.tree.itemSelected);
		select(find("Topic"));
		icon(208);
		// setState fires no item event; typing the password sends the key release the dialog
		// listens to.
		dialog.cDelTree.setState(true);
		type(dialog.tPwd, "secret");
		press(dialog.bOk);
		assertNull(find("Topic"));
		assertNull(find("Leaf"));
		assertEquals("Other", forum.TreeAnchor.text);
	}

	@Test
	public void hoveringAnIconShowsItsHelp() throws Exception {
		start();
		assertFalse(has(paint(forum.iconbar), forum.colHelpBg));
		mouse(forum.iconbar, MouseEvent.MOUSE_MOVED, 20, 10);
		// x=20 lies on the first icon, which brings up the help; x=400 lies on none, which takes
		// it away.
		assertTrue(has(paint(forum.iconbar), forum.colHelpBg));
		mouse(forum.iconbar, MouseEvent.MOUSE_MOVED, 400, 10);
		assertFalse(has(paint(forum.iconbar), forum.colHelpBg));
	}

	@Test
	public void aFailedConnectionShowsTheErrorInTheTree() throws Exception {
		// Binding port 0 and closing the socket leaves a port on which nothing listens, so the
		// tree cannot load.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// Comes after start's own codebase argument, so it wins.
		start("codebase=http://localhost:" + port + "/");
		assertTrue(forum.tree.fError);
		assertTrue(forum.tree.strError.startsWith("communication error"));
	}

	@Test
	public void aVanishedMessageShowsTheServersErrorAndReloadStillWorks() throws Exception {
		int id = thread("Gone", "g");
		start();
		delete(id);
		select(find("Gone"));
		// The server answers "=no message" for the deleted id, and the message pane shows the text
		// after the equals sign.
		assertTrue(forum.message.fError);
		assertEquals("no message " + id, forum.message.strError);
		icon(8);
		// With the message pane in error, the new-thread icon opens no dialog.
		assertFalse(forum.fDialogOpen);
		icon(108);
		assertFalse(forum.message.fError);
		// The reload clears the error and, with the board empty, leaves no anchor.
		assertNull(forum.TreeAnchor);
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception {
		start();
		// Permits everything except exit, which it turns into an exception carrying the status, so
		// the test process survives the program's exit.
		SecurityManager none = new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(none);
		try {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			fail("the program goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Reset in finally so later tests run without it.
			System.setSecurityManager(null);
		}
	}

	// --- rules the jobs rest on ---

	@Test
	public void updateAndDeleteAreForAdminsOnly() throws Exception {
		thread("Topic", "t");
		start();
		select(find("Topic"));
		icon(168);
		// Without isadmin=YES neither the update nor the delete icon opens a dialog.
		assertFalse(forum.fDialogOpen);
		icon(208);
		assertFalse(forum.fDialogOpen);
	}

	@Test
	public void maxentriesDropsTheOldestThread() throws Exception {
		int oldest = thread("Oldest", "o");
		reply(oldest, "Its reply", "r");
		thread("Middle", "m");
		// After Newest the board holds four messages, more than two, so the server drops Oldest
		// with its reply and leaves Middle and Newest.
		start("maxentries=2");
		icon(8);
		type(forum.dialog.tTitle, "Newest");
		type(forum.dialog.tMessage, "n");
		choose(2);
		press(forum.dialog.bOk);
		assertEquals("Newest", forum.TreeAnchor.text);
		// Choice 2 gives the new thread the info image.
		assertSame(forum.imgInfo, forum.TreeAnchor.image);
		assertEquals("Middle", forum.TreeAnchor.next.text);
		assertNull(forum.TreeAnchor.next.next);
	}

	@Test
	public void aReplyToAVanishedMessageKeepsTheDialogOpenWithTheError() throws Exception {
		int id = thread("Gone", "g");
		start();
		select(find("Gone"));
		delete(id);
		icon(48);
		type(forum.dialog.tName, "Bob");
		// The parent is gone, so the server refuses the post and the dialog stays open with a
		// communication error.
		press(forum.dialog.bOk);
		assertTrue(forum.fDialogOpen);
		assertTrue(forum.dialog.lError.getWidth() > 0);
		assertTrue(forum.dialog.lError.getText().startsWith("communication error"));
	}

	@Test
	public void aMessageTheServerAsksForInPiecesArrivesWhole() throws Exception {
		// The first request gets an empty tree and the post gets "7,APPEND"; every later request
		// gets an empty answer.
		List<String> sent = script("--begin tree--\n", "7,APPEND");
		start("cginame=" + name + ".pl");
		String text = "0123456789".repeat(10);
		icon(8);
		type(forum.dialog.tTitle, "Long");
		type(forum.dialog.tMessage, text);
		choose(0);
		press(forum.dialog.bOk);
		assertFalse(forum.fDialogOpen);
		StringBuilder pieces = new StringBuilder();
		for (String s : sent) {
			if (s.startsWith("NAME=" + name + "&ACTION=APPENDMSG&ID=7&MSG=")) {
				pieces.append(s.substring(s.indexOf("&MSG=") + 5));
			}
		}
		// Each APPENDMSG request carries one piece after MSG=; joined, they give the whole text,
		// and the last also ends with "&L=1".
		assertEquals(text + "&L=1", pieces.toString());
	}

	@Test
	public void aTreeReadAgainAfterAnErrorLineHoldsEachItemOnce() throws Exception {
		// The first tree ends in an error line, "=busy", so the tree is read again; the second
		// answer repeats One and adds Two.
		String one = "1|-1|1|One|Ann||||d|\n";
		script("--begin tree--\n" + one + "=busy\n", "--begin tree--\n" + one + "2|-1|1|Two|Ann||||d|\n");
		start("cginame=" + name + ".pl");
		assertFalse(forum.tree.fError);
		assertEquals("Two", forum.TreeAnchor.text);
		assertEquals("One", forum.TreeAnchor.next.text);
		assertNull(forum.TreeAnchor.next.next);
	}

	// --- helpers ---

	// answers the requests to the script <name>.pl with the answers in turn, then with nothing,
	// and keeps what each request sent
	private List<String> script(String... answers) {
		// Vector, because the server thread adds to it while the test thread reads it.
		List<String> sent = new Vector<>();
		server.createContext("/" + name + ".pl", ex -> {
			sent.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			// sent already holds this request, so the first one gets answers[0]; past the last
			// answer each gets an empty body.
			byte[] answer = (sent.size() <= answers.length ? answers[sent.size() - 1] : "").getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		return sent;
	}

	private void start(String... args) throws Exception {
		// codebase and name go first; ForumStub puts the arguments in order, so any given by the
		// test override them.
		String[] all = new String[args.length + 2];
		all[0] = "codebase=http://localhost:" + server.getAddress().getPort() + "/";
		all[1] = "name=" + name;
		System.arraycopy(args, 0, all, 2, args.length);
		Forum.main(all);
		for (Frame f : Frame.getFrames()) {
			// Frames left by earlier tests are disposed and so are skipped here.
			if (f.isDisplayable() && f.getComponent(0) instanceof Forum) {
				frame = f;
				forum = (Forum) f.getComponent(0);
			}
		}
		waitFor(() -> !forum.fLoadTree);
		// Flushes the events the load queued before the test goes on.
		EventQueue.invokeAndWait(() -> { });
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms for up to 200 rounds, about 20 seconds, then asserts.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private int thread(String title, String msg) throws IOException {
		return post("TITLE=" + encode(title) + "&MSG=" + encode(msg));
	}

	private int reply(int parent, String title, String msg) throws IOException {
		return post("PARENT=" + parent + "&TITLE=" + encode(title) + "&MSG=" + encode(msg));
	}

	// posts a message as the dialog would; the fields given come after the defaults and win
	private int post(String fields) throws IOException {
		// The server keeps a repeated field's last value, so fields given here override these
		// defaults; the answer to PUTMSG is the new id.
		return Integer.parseInt(send("ACTION=PUTMSG&PARENT=-1&TYPE=1&DATE=12%2F18%2F2026+10%3A00&PERSON=Ann&EMAIL=&URL=&" + fields));
	}

	private void delete(int id) throws IOException {
		// Deletes the message with all its replies, using the server's password.
		send("ACTION=DELETEMSG&PWD=secret&DELTREE=1&ID=" + id);
	}

	private String send(String form) throws IOException {
		// Talks to the script directly, not through the program, so the program's tree stays as it
		// last loaded it.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getAddress().getPort() + "/Forum.pl").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("NAME=" + name + "&" + form).getBytes(StandardCharsets.ISO_8859_1));
		// Trimmed so that post can parse the id.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).trim();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private ForumTreeItem find(String title) {
		return find(forum.TreeAnchor, title);
	}

	private static ForumTreeItem find(ForumTreeItem item, String title) {
		for (; item != null; item = item.next) {
			// Depth first: an item's replies are searched before its next sibling, and the first
			// match wins.
			ForumTreeItem found = title.equals(item.text) ? item : find(item.child, title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void select(ForumTreeItem item) throws Exception {
		// Two pixels inside the item's text box is a click on its title.
		mouse(forum.tree, MouseEvent.MOUSE_PRESSED, item.Textx1 + 2, item.Texty1 + 2);
	}

	private void expand(ForumTreeItem item) throws Exception {
		mouse(forum.tree, MouseEvent.MOUSE_PRESSED, item.Symbolx1 + 2, item.Symboly1 + 2);
	}

	/**
	 * The tests use 8 for a new thread, 48 to reply, 108 to reload, 168 to update and 208 to
	 * delete; 4 pixels in lands inside that icon.
	 */
	private void icon(int x) throws Exception {
		mouse(forum.iconbar, MouseEvent.MOUSE_PRESSED, x + 4, 10);
	}

	private static void mouse(Component c, int id, int x, int y) throws Exception {
		// Moves carry no button; presses and drags carry the first.
		int button = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		dispatch(c, new MouseEvent(c, id, 0, 0, x, y, 1, false, button));
	}

	// sets the text and sends the key release that the dialog's Ok rules listen to
	private static void type(TextComponent c, String text) throws Exception {
		c.setText(text);
		// setText fires no key event; any key release will do, so VK_A is used.
		dispatch(c, new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
	}

	private void choose(int index) throws Exception {
		// select fires no ItemEvent, so one is sent by hand for the dialog to update Ok.
		forum.dialog.cMessage.select(index);
		dispatch(forum.dialog.cMessage, new ItemEvent(forum.dialog.cMessage, ItemEvent.ITEM_STATE_CHANGED,
				forum.dialog.cMessage.getSelectedItem(), ItemEvent.SELECTED));
	}

	private static void press(Button b) throws Exception {
		dispatch(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	/**
	 * Takes the first Button other than Ok as Cancel.
	 */
	private Button cancel() {
		for (Component c : forum.dialog.getComponents()) {
			if (c instanceof Button && c != forum.dialog.bOk) {
				return (Button) c;
			}
		}
		return null;
	}

	private static void dispatch(Component c, AWTEvent e) throws Exception {
		// Waits until the handler has run, so assertions see its effects.
		EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
	}

	private static BufferedImage paint(Component c) throws Exception {
		// Paints into an offscreen image of the component's size, so pixels can be read without
		// the screen.
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> c.paint(img.getGraphics()));
		return img;
	}

	private static boolean has(BufferedImage img, Color color) {
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				// Matches exact RGB, so only unblended pixels of the color count.
				if (img.getRGB(x, y) == color.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}
}
