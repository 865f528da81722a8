package com.pelravel.smartcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.gesture.Gesture;
import com.braririx.droidviewer.gesture.TapRecognizer;
import com.braririx.droidviewer.element.ListElement;
import com.braririx.droidviewer.view.ButtonElementView;
import com.braririx.droidviewer.view.DataListView;
import com.braririx.droidviewer.view.EditTextView;
import com.braririx.droidviewer.view.GroupView;
import com.braririx.droidviewer.view.LabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Lists, timers, gestures, inputs and subpages from the program's start: each GUI has one
 * "iviewer" system on 127.0.0.1 (so it counts as all-loopback and is not first run) whose server,
 * opened here, records what the GUI sends and sends join changes to the GUI.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractionTest extends AppTestBase {
	private Peer server;

	/** The list fills with rows of its subpage, a drag scrolls it, and a row's button sends the row's index. */
	@Test
	public void listFillsScrollsAndSendsItemCommand() throws Exception {
		start("<cmd name=\"Pick\">PICK [item_index]\\x0D</cmd>",
				"<subpage name=\"row\" w=\"300\" h=\"100\"><txt j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"100\">-</txt>"
				+ "<btn x=\"0\" y=\"0\" w=\"300\" h=\"100\"><actions><action><press command=\"Pick\"/></action></actions><inactive s=\"0\"></inactive></btn></subpage>",
				"<list j=\"3\" x=\"0\" y=\"0\" w=\"300\" h=\"300\" contentSub=\"row\"/>");
		StringBuilder rows = new StringBuilder("l3=");
		for (int i = 0; i < 10; i++) rows.append("c\u001es1=Row").append(i).append('\r');
		server.send(rows + "\u0003");
		final DataListView list = host.find(DataListView.class);
		final ListElement element = (ListElement)list.getElement();
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() {
			return list.getChildCount() > 1 && "Row0".equals(AppHost.find(list, LabelView.class).getElement().getValue());
		}}));
		assertEquals(10, element.getItems().size());
		assertEquals(0, element.getTopIndex());

		int[] at = location(list);
		int x = at[0] + list.getWidth() / 2, bottom = at[1] + list.getHeight() - 5;
		long down = SystemClock.uptimeMillis();
		finger(down, MotionEvent.ACTION_DOWN, x, bottom);
		for (int step = 1; step <= 10; step++) {
			advance(50);
			finger(down, MotionEvent.ACTION_MOVE, x, bottom - step * 25);
		}
		advance(50);
		finger(down, MotionEvent.ACTION_UP, x, bottom - 250);
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return element.getTopIndex() > 0; }}));
		// The list reports where it stopped: join, top item, visible items, offset
		assertTrue(server.received(), waitFor(server.got("l3:" + element.getTopIndex() + ":")));

		View row = list.getChildAt(1);
		int index = AppHost.find(row, ButtonElementView.class).getElement().getListIndex();
		assertTrue(index > 1);
		at = location(row);
		tap(at[0] + row.getWidth() / 2, at[1] + row.getHeight() / 2);
		assertTrue(server.received(), waitFor(server.got("PICK " + index + "\r")));
	}

	/**
	 * List joins from the system: an item's field, a deletion, and scrolls; the list end command
	 * runs once the last item comes into view, not before, and not again when it comes back.
	 */
	@Test
	public void listJoinsChangeItemsAndScrollToTheEnd() throws Exception {
		start("<cmd name=\"End\">END [join]\\x0D</cmd>", "<subpage name=\"row\" w=\"300\" h=\"100\"><txt j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"100\">-</txt></subpage>",
				"<list j=\"3\" x=\"0\" y=\"0\" w=\"300\" h=\"300\" contentSub=\"row\" listEndCmd=\"End\" listEndOffset=\"1\"/>");
		StringBuilder rows = new StringBuilder("l3=");
		for (int i = 0; i < 10; i++) rows.append("c\u001es1=Row").append(i).append('\r');
		server.send(rows + "\u0003l3:1:s1=Changed\u0003l3=0d\u0003");
		final DataListView list = host.find(DataListView.class);
		final ListElement element = (ListElement)list.getElement();
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() {
			return element.getItems().size() == 9 && list.getChildCount() > 1 && "Changed".equals(AppHost.find(list, LabelView.class).getElement().getValue());
		}}));
		server.send("l3=s\u001e3\u001e0\u001e0\u0003");
		assertTrue(server.received(), waitFor(server.got("l3:3:")));
		assertFalse(server.received(), server.received().contains("END"));
		server.send("l3=s\u001e-1\u001e2\u001e0\u0003");
		assertTrue(server.received(), waitFor(server.got("END l3\r")));
		assertEquals(8, element.getTopIndex() + element.getVisibleCount() - 1);
		server.send("l3=s\u001e0\u001e0\u001e0\u0003");
		assertTrue(server.received(), waitFor(server.got("l3:0:")));
		server.send("l3=s\u001e-1\u001e2\u001e0\u0003");
		assertTrue(server.received(), waitFor(new Callable<Boolean>() { public Boolean call() {
			return server.received().split("l3:" + element.getTopIndex() + ":").length > 2;
		}}));
		assertEquals(server.received(), 1, server.received().split("END").length - 1);
	}

	/** The timer sends its command at each interval until its join sets the interval to 0, and again once its join sets one. */
	@Test
	public void timerFiresUntilItsJoinStopsIt() throws Exception {
		start("<cmd name=\"Tick\">TICK\\x0D</cmd>", "", "<timer j=\"7\" interval=\"200\"><command>Tick</command></timer>");
		assertTrue(server.received(), waitFor(new Callable<Boolean>() { public Boolean call() { return ticks() >= 2; }}));
		server.send("a7=0\u0003");
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() {
			return "0".equals(host.gui().findElement("a7").getValue());
		}}));
		// The version reply follows any tick sent before the stop on the same connection
		server.send("d10001=1\u0003");
		assertTrue(server.received(), waitFor(server.got("s10001=")));
		final int ticks = ticks();
		for (int i = 0; i < 5; i++) advance(200);
		host.settle(300);
		assertEquals(ticks, ticks());
		server.send("a7=100\u0003");
		assertTrue(server.received(), waitFor(new Callable<Boolean>() { public Boolean call() { return ticks() >= ticks + 2; }}));
	}

	/** A swipe and a long press on a label each run their own gesture's command, and a tap runs neither. */
	@Test
	public void swipeAndLongPressRunTheirCommands() throws Exception {
		start("<cmd name=\"Left\">LEFT\\x0D</cmd><cmd name=\"Hold\">HOLD\\x0D</cmd>", "",
				"<txt x=\"0\" y=\"0\" w=\"400\" h=\"300\">pad<gesture type=\"swipe\" direction=\"left\"><action command=\"Left\"/></gesture>"
				+ "<gesture type=\"press\" delay=\"200\"><action command=\"Hold\"/></gesture></txt>");
		View pad = host.find(LabelView.class);
		int[] at = location(pad);
		int y = at[1] + pad.getHeight() / 2;
		tap(at[0] + pad.getWidth() / 2, y);

		long down = SystemClock.uptimeMillis();
		int right = at[0] + pad.getWidth() - 10;
		finger(down, MotionEvent.ACTION_DOWN, right, y);
		for (int step = 1; step <= 5; step++) {
			advance(20);
			finger(down, MotionEvent.ACTION_MOVE, right - step * 30, y);
		}
		finger(down, MotionEvent.ACTION_UP, right - 150, y);
		assertTrue(server.received(), waitFor(server.got("LEFT\r")));
		assertFalse(server.received(), server.received().contains("HOLD"));

		down = SystemClock.uptimeMillis();
		finger(down, MotionEvent.ACTION_DOWN, right, y);
		Thread.sleep(250); // the recognizer times the hold on the wall clock
		advance(250);
		finger(down, MotionEvent.ACTION_UP, right, y);
		assertTrue(server.received(), waitFor(server.got("HOLD\r")));
		assertEquals(server.received(), "LEFT\rHOLD\r", server.received().replaceAll("[a-z]=[^\u0003]*\u0003", ""));
	}

	/** A pan reports its begin and end on a join and its movement, a pinch its scale, and a rotation its angle. */
	@Test
	public void panPinchAndRotateReportTheirMovement() throws Exception {
		start("<cmd name=\"Moved\">MOVED [deltax]\\x0D</cmd><cmd name=\"Pinch\">PINCH [scale]\\x0D</cmd><cmd name=\"Turn\">TURN [rotation]\\x0D</cmd>", "",
				"<txt x=\"0\" y=\"0\" w=\"400\" h=\"300\">pan<gesture type=\"pan\"><action phase=\"begin\" j=\"d30\"/><action phase=\"end\" j=\"d30\"/><action phase=\"end\" command=\"Moved\"/></gesture></txt>"
				+ "<txt x=\"0\" y=\"300\" w=\"400\" h=\"300\">pinch<gesture type=\"pinch\"><action phase=\"end\" command=\"Pinch\"/></gesture></txt>"
				+ "<txt x=\"0\" y=\"600\" w=\"400\" h=\"200\">turn<gesture type=\"rotate\"><action phase=\"end\" command=\"Turn\"/></gesture></txt>");
		int[] at = location(label("pan"));
		int x = at[0] + 20, y = at[1] + 50;
		long down = SystemClock.uptimeMillis();
		finger(down, MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 5; step++) {
			advance(20);
			finger(down, MotionEvent.ACTION_MOVE, x + step * 20, y);
		}
		finger(down, MotionEvent.ACTION_UP, x + 100, y);
		String moved = "MOVED " + Math.round(100 / host.gui().getScale()) + "\r";
		assertTrue(server.received(), waitFor(server.got(moved)));
		assertTrue(server.received(), server.received().contains("d30=1\u0003d30=0\u0003" + moved));

		// Two fingers spread from 40 to 140 pixels apart
		View pad = label("pinch");
		at = location(pad);
		float cx = at[0] + pad.getWidth() / 2f, cy = at[1] + pad.getHeight() / 2f;
		fingers(MotionEvent.ACTION_DOWN, cx, cy, 20, 0, 1);
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 20, 0, 2);
		for (int step = 1; step <= 5; step++) fingers(MotionEvent.ACTION_MOVE, cx, cy, 20 + step * 10, 0, 2);
		fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 70, 0, 2);
		fingers(MotionEvent.ACTION_UP, cx, cy, 70, 0, 1);
		assertTrue(server.received(), waitFor(server.got("PINCH 3.5\r")));

		// Two fingers turn a quarter clockwise, the first starting left of their middle
		pad = label("turn");
		at = location(pad);
		cx = at[0] + pad.getWidth() / 2f;
		cy = at[1] + pad.getHeight() / 2f;
		fingers(MotionEvent.ACTION_DOWN, cx, cy, 40, 0, 1);
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 40, 0, 2);
		for (int step = 1; step <= 9; step++) fingers(MotionEvent.ACTION_MOVE, cx, cy, 40, Math.PI / 18 * step, 2);
		fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 40, Math.PI / 2, 2);
		fingers(MotionEvent.ACTION_UP, cx, cy, 40, Math.PI / 2, 1);
		assertTrue(server.received(), waitFor(server.got("TURN 1.57")));
	}

	/** Text typed into an input and confirmed with the IME's done action is sent; an empty input sends its command with no text. */
	@Test
	public void inputSendsConfirmedTextAndEmptyText() throws Exception {
		start("<cmd name=\"Text\">TEXT [inputval]\\x0D</cmd>", "", "<input s=\"3\" x=\"0\" y=\"0\" w=\"300\" h=\"50\" command=\"Text\"/>");
		EditText edit = (EditText)host.find(EditTextView.class).getChildAt(0);
		int[] at = location(edit);
		tap(at[0] + 10, at[1] + 10);
		assertTrue(edit.hasFocus());
		InputConnection ime = edit.onCreateInputConnection(new EditorInfo());
		ime.commitText("hello", 1);
		ime.performEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(server.received(), waitFor(server.got("TEXT hello\r")));
		assertEquals("hello", host.gui().findElement("s3").getValue());

		ime.deleteSurroundingText(5, 0);
		ime.performEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(server.received(), waitFor(server.got("TEXT \r")));
		assertEquals("", host.gui().findElement("s3").getValue());
	}

	/** A list rule's token feedback sets the token on the item's field ("l3:-1:s1": the last item's s1). */
	@Test
	public void listRuleSetsAnItemToken() throws Exception {
		start("<fb name=\"Who\" regex=\"WHO (\\w+)\" list=\"3\"><group index=\"1\" datatype=\"s\" j=\"1\" settoken=\"1\" name=\"Name\"/></fb>",
				"<subpage name=\"row\" w=\"300\" h=\"100\"><txt j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"100\">-</txt></subpage>",
				"<list j=\"3\" x=\"0\" y=\"0\" w=\"300\" h=\"300\" contentSub=\"row\"/>");
		server.send("l3=c\u001es1=A\rc\u001es1=B\r\u0003WHO Bob\u0003");
		final ListElement list = (ListElement)host.gui().findElement("l3");
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() {
			Map<String, String> tokens = list.getItems().size() == 2 ? list.getItems().get(1).getTokens("s1") : null;
			return tokens != null && "Bob".equals(tokens.get("Name"));
		}}));
		assertNull(list.getItems().get(0).getTokens("s1"));
	}

	/** A button's cf:// link opens the linked GUI. */
	@Test
	public void cfLinkOpensTheGui() throws Exception {
		media = new LocalMedia();
		media.put("/other.xml", "text/xml", LocalMedia.xml("", "").getBytes("UTF-8"));
		start("", "", "<btn x=\"0\" y=\"0\" w=\"200\" h=\"100\" href=\"cf://" + media.url("/other.xml").substring(7) + "\"><inactive s=\"0\">B</inactive></btn>");
		host.tap(host.find(ButtonElementView.class));
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() {
			return host.gui().getGuiUrl().equals(media.url("/other.xml"));
		}}));
	}

	/** Pressing a button hides the keyboard, and the input that had it gives up its focus. */
	@Test
	public void inputGivesUpFocusWhenAButtonIsPressed() throws Exception {
		start("", "", "<input s=\"3\" x=\"0\" y=\"0\" w=\"300\" h=\"50\"/><btn x=\"0\" y=\"100\" w=\"200\" h=\"100\"><inactive s=\"0\">B</inactive></btn>");
		final EditText edit = (EditText)host.find(EditTextView.class).getChildAt(0);
		host.tap(edit);
		assertTrue(edit.hasFocus());
		host.tap(host.find(ButtonElementView.class));
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return !edit.hasFocus(); }}));
	}

	/**
	 * A subpage placed with a join is hidden at 0, fades in when the join goes to 1 and pushes out
	 * when it goes back to 0.
	 */
	@Test
	public void subpageShowsAndHidesWithItsJoin() throws Exception {
		start("", "<subpage name=\"Pop\" w=\"200\" h=\"100\"><txt j=\"9\" x=\"0\" y=\"0\" w=\"200\" h=\"100\">Popup</txt></subpage>",
				"<txt j=\"1\" x=\"0\" y=\"200\" w=\"200\" h=\"40\">page</txt>"
				+ "<subpage name=\"Pop\" j=\"20\" x=\"0\" y=\"0\" transition1=\"fade\" time1=\"0.2\" transition2=\"push\" subtype2=\"left\" time2=\"0.2\"/>");
		assertNull(host.find(GroupView.class));
		server.send("d20=1\u0003");
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() {
			View group = host.find(GroupView.class);
			return group != null && AppHost.find(group, LabelView.class) != null && group.getWidth() > 0;
		}}));
		server.send("d20=0\u0003");
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return host.find(GroupView.class) == null; }}));
	}

	/**
	 * A double tap runs its command, and a tap, a long press and a tap do not: the long press ends
	 * the attempt. A gesture that has no view does not stop the others.
	 */
	@Test
	public void doubleTapCountsTheTapsOfOneAttempt() throws Exception {
		start("<cmd name=\"Double\">DOUBLE\\x0D</cmd>", "",
				"<txt x=\"0\" y=\"0\" w=\"400\" h=\"300\">pad<gesture type=\"tap\" taps=\"2\"><action command=\"Double\"/></gesture></txt>");
		host.gui().getGestureDispatcher().addGestures(new ArrayList<Gesture>(Arrays.asList(new TapRecognizer(null, 1, 1))));
		View pad = label("pad");
		int[] at = location(pad);
		float x = at[0] + pad.getWidth() / 2, y = at[1] + pad.getHeight() / 2;
		tap(x, y);
		tap(x, y);
		assertTrue(server.received(), waitFor(server.got("DOUBLE\r")));

		tap(x, y);
		long down = SystemClock.uptimeMillis();
		finger(down, MotionEvent.ACTION_DOWN, x, y);
		Thread.sleep(550); // the recognizer times the press on the wall clock
		finger(down, MotionEvent.ACTION_UP, x, y);
		tap(x, y);
		// The version reply follows any command sent before it on the same connection
		server.send("d10001=1\u0003");
		assertTrue(server.received(), waitFor(server.got("s10001=")));
		assertEquals(server.received(), 1, server.received().split("DOUBLE\r", -1).length - 1);
	}

	/** A rotation that loses a finger reports only the turn made with both, however the other moves on. */
	@Test
	public void rotationReportsOnlyTheTurnOfBothFingers() throws Exception {
		start("<cmd name=\"Turn\">TURN [rotation]\\x0D</cmd>", "",
				"<txt x=\"0\" y=\"0\" w=\"400\" h=\"400\">turn<gesture type=\"rotate\"><action phase=\"end\" command=\"Turn\"/></gesture></txt>");
		View pad = label("turn");
		int[] at = location(pad);
		float cx = at[0] + pad.getWidth() / 2f, cy = at[1] + pad.getHeight() / 2f;
		fingers(MotionEvent.ACTION_DOWN, cx, cy, 40, 0, 1);
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 40, 0, 2);
		for (int step = 1; step <= 9; step++) fingers(MotionEvent.ACTION_MOVE, cx, cy, 40, Math.PI / 18 * step, 2);
		fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 40, Math.PI / 2, 2);
		for (int step = 1; step <= 3; step++) fingers(MotionEvent.ACTION_MOVE, cx, cy, 40, Math.PI / 2 + 0.3 * step, 1);
		fingers(MotionEvent.ACTION_UP, cx, cy, 40, Math.PI / 2 + 0.9, 1);
		assertTrue(server.received(), waitFor(server.got("TURN 1.57")));
	}

	/** Starts the app with a GUI of one system (commands cmds), the subpage templates and a page of elements, and waits for the system to connect. */
	private void start(String cmds, String templates, String elements) throws Exception {
		server = closeAfter(Peer.tcp(0));
		String xml = "<gui><properties><size autoposition=\"top-left\"><portrait width=\"480\" height=\"800\"/><landscape width=\"800\" height=\"480\"/></size></properties>"
				+ "<systems><system name=\"S\" ip=\"127.0.0.1\" port=\"" + server.port + "\" protocol=\"tcp\" datatype=\"iviewer\">" + cmds + "</system></systems>"
				+ templates + "<page name=\"P\" start=\"1\"><portrait>" + elements + "</portrait></page></gui>";
		host = AppHost.start(guiFile(xml));
		assertTrue(waitFor(server.connected()));
	}

	private int ticks() {
		return server.received().split("TICK\r", -1).length - 1;
	}

	/** Runs the main looper, its clock moving on, until the condition holds (5 s at most). */
	private boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) return false;
			advance(10);
			Thread.sleep(5);
		}
		return true;
	}

	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The label that shows text. */
	private View label(String text) {
		for (LabelView view : host.all(LabelView.class)) {
			if (text.equals(view.getElement().getValue())) return view;
		}
		return null;
	}

	/**
	 * One event of two fingers through the activity (count of them down): opposite each other at
	 * radius from (x, y), turned clockwise by angle from the horizontal, the first on the left.
	 */
	private void fingers(int action, float x, float y, float radius, double angle, int count) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			int side = i == 0 ? -1 : 1;
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + side * radius * (float)Math.cos(angle);
			coords[i].y = y + side * radius * (float)Math.sin(angle);
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		advance(20);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		host.activity.get().dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int[] location(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at;
	}

	/** One touch event through the activity, as a finger gives it. */
	private void finger(long downTime, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		host.activity.get().dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		finger(down, MotionEvent.ACTION_DOWN, x, y);
		finger(down, MotionEvent.ACTION_UP, x, y);
	}

	/** A list wiped and filled again while scrolled down shows its new first row at the top. */
	@Test
	public void wipedListStartsAtTheTop() throws Exception {
		final DataListView list = listOfTenRows();
		final ListElement element = (ListElement)list.getElement();
		server.send("l3=s\u001e6\u001e0\u001e0\u0003");
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return element.getTopIndex() == 6; }}));
		server.send("l3=x\rc\u001es1=New0\rc\u001es1=New1\rc\u001es1=New2\rc\u001es1=New3\r\u0003");
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() {
			return "New0".equals(AppHost.find(list, LabelView.class).getElement().getValue()) && element.getTopIndex() == 0;
		}}));
	}

	/** A drag past the top of a list that turns back scrolls the list as soon as it turns. */
	@Test
	public void dragPastTheTopTurnsBackAtOnce() throws Exception {
		final DataListView list = listOfTenRows();
		int[] at = location(list);
		int x = at[0] + list.getWidth() / 2, y = at[1] + 5;
		long down = SystemClock.uptimeMillis();
		finger(down, MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 12; step++) {
			advance(50);
			finger(down, MotionEvent.ACTION_MOVE, x, y + 150 - Math.abs(6 - step) * 25);
		}
		assertTrue(((ListElement)list.getElement()).getScrollOffset() > 0);
		finger(down, MotionEvent.ACTION_UP, x, y);
	}

	/** Starts the app with a list of ten rows and answers the list once it shows them. */
	private DataListView listOfTenRows() throws Exception {
		start("", "<subpage name=\"row\" w=\"300\" h=\"100\"><txt j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"100\">-</txt></subpage>",
				"<list j=\"3\" x=\"0\" y=\"0\" w=\"300\" h=\"300\" contentSub=\"row\"/>");
		StringBuilder rows = new StringBuilder("l3=");
		for (int i = 0; i < 10; i++) rows.append("c\u001es1=Row").append(i).append('\r');
		server.send(rows + "\u0003");
		final DataListView list = host.find(DataListView.class);
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return list.getChildCount() > 1; }}));
		return list;
	}

	/** One list value fills the empty list, deletes its first item and appends a last one whose command is the longest. */
	@Test
	public void listValueDeletesAfterFilling() throws Exception {
		start("", "<subpage name=\"row\" w=\"300\" h=\"100\"><txt j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"100\">-</txt></subpage>",
				"<list j=\"3\" x=\"0\" y=\"0\" w=\"300\" h=\"300\" contentSub=\"row\"/>");
		server.send("l3=c\u001es1=A\r0d\rc\u001es1=Second\u0003");
		final ListElement list = (ListElement)host.gui().findElement("l3");
		assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return !list.getItems().isEmpty(); }}));
		assertEquals(1, list.getItems().size());
		assertEquals("Second", list.getItemValue("s1", 0));
	}
}
