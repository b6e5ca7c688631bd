/*
 * Drives the mPass MIDlet through MicroEmulator's headless launcher, firing soft-key commands
 * through the emulator's display access and polling until a screen with the expected title
 * appears. Each test begins from start, which launches the emulator and waits for the list; press,
 * await and save build on one another, so a test reads as a sequence of key presses and screen
 * titles. The command helper reads a screen's Command objects through reflection, and names
 * flattens a List into one comma-joined string for comparison. The last test calls DBConnection
 * directly to check its record format and ordering.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.RecordStoreImpl;

/*
 * Each job of mPass, run in MicroEmulator as the phone runs it, headless,
 * with a fresh in-memory record store.
 */
public class MPassTest {
	/**
	 * The running mPass instance, set by awaitMPass; every helper reads its display, so it must be
	 * set before any press.
	 */
	private MIDlet midlet;

	@Before
	public void start() throws Exception {
		// Lets the emulator start without opening a window.
		System.setProperty("java.awt.headless", "true");
		// Record stores are held in memory, so each test starts with no records, as
		// startShowsTheListWithItsSoftKeys checks with size 0.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MPass"});
		awaitMPass(null);
	}

	// polls for up to five seconds, as the emulator starts MIDlets and shows screens on its own thread
	private static boolean poll(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// 100 tries of 50 ms make the five seconds; the condition is read once more so a change
		// during the last sleep still counts.
		return done.getAsBoolean();
	}

	// waits for mPass, other than the given one, to show its list
	private void awaitMPass(MIDlet old) throws Exception {
		assertTrue("mPass did not start", poll(() -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// Comparing with old makes a restart wait for a new instance rather than returning at
			// once with the one that exited; the List check waits until that instance has shown
			// its list.
			return m instanceof MPass && m != old && Display.getDisplay(m).getCurrent() instanceof List;
		}));
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	private Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	// fires a command as its soft key does, then waits for the screen titled next
	private Displayable press(Command c, String next) throws Exception {
		// Hands the command and current screen to the MIDlet's listener as a key press would.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, current());
		return await(next, null);
	}

	// waits for a screen titled title other than old
	private Displayable await(String title, Displayable old) throws Exception {
		// The poll result is ignored; the asserts below report which of the two conditions failed.
		poll(() -> current() != old && title.equals(current().getTitle()));
		assertNotSame(old, current());
		assertEquals(title, current().getTitle());
		return current();
	}

	private Displayable press(String label, String next) throws Exception {
		return press(command(current(), label), next);
	}

	private static Command command(Displayable d, String label) throws Exception {
		// getCommands is not public, so setAccessible is needed; labels must match exactly and the
		// first match wins.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				return (Command) c;
			}
		}
		// Fails the test naming the missing label, which lets a bare call check that a soft key
		// exists.
		throw new AssertionError("no soft key " + label);
	}

	private List save(String name, String content) throws Exception {
		Form form = (Form) press("New", "New Record");
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(content);
		return (List) press("Save", "mPass");
	}

	private static String names(List list) {
		// Index 0 gets no leading comma, so items bank and gmail give "bank,gmail".
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			names.append(i == 0 ? "" : ",").append(list.getString(i));
		}
		return names.toString();
	}

	@Test
	public void startShowsTheListWithItsSoftKeys() throws Exception {
		List list = (List) current();
		assertEquals("mPass", list.getTitle());
		assertEquals(0, list.size());
		// No assert needed: command throws if the soft key is missing.
		command(list, "New");
		command(list, "Delete");
		command(list, "Exit");
	}

	@Test
	public void newShowsTheNameAndContentFields() throws Exception {
		Form form = (Form) press("New", "New Record");
		assertEquals(2, form.size());
		assertEquals("Name", form.get(0).getLabel());
		assertEquals("Content", form.get(1).getLabel());
	}

	@Test
	public void saveListsTheNamesSorted() throws Exception {
		save("bank", "1234 5678");
		assertEquals("bank,gmail", names(save("gmail", "hunter2")));
		// when the store fails to add, Save says so and goes back to the entry
		RecordStore.openRecordStore("main", false).closeRecordStore();
		Form form = (Form) press("New", "New Record");
		((TextField) form.get(0)).setString("mail");
		press("Save", "Not saved");
		// assertSame proves Dismiss returns to the very form that was filled in, so the typed name
		// is still there.
		assertSame(form, press(Alert.DISMISS_COMMAND, "New Record"));
	}

	@Test
	public void cancelStoresNothing() throws Exception {
		Form form = (Form) press("New", "New Record");
		((TextField) form.get(0)).setString("gmail");
		assertEquals(0, ((List) press("Cancel", "mPass")).size());
	}

	@Test
	public void selectShowsTheRecordAndCancelReturns() throws Exception {
		save("gmail", "hunter2");
		List list = save("bank", "1234 5678");
		// Index 0 is bank although it was saved last, so the list is ordered by name, not by order
		// of saving.
		list.setSelectedIndex(0, true);
		Form form = (Form) press(List.SELECT_COMMAND, "Show Record");
		assertEquals("bank", ((StringItem) form.get(0)).getText());
		assertEquals("1234 5678", ((StringItem) form.get(1)).getText());
		assertEquals("bank,gmail", names((List) press("Cancel", "mPass")));
	}

	@Test
	public void deleteRemovesOnlyTheSelectedRecord() throws Exception {
		save("gmail", "hunter2");
		// Selects gmail at index 1; the first Delete leaves bank, the second empties the list, and
		// the third, on an empty list, must leave it empty without failing.
		save("bank", "1234 5678").setSelectedIndex(1, true);
		List list = (List) press("Delete", "mPass");
		assertEquals("bank", names(list));
		list = (List) press("Delete", "mPass");
		assertEquals(0, list.size());
		assertEquals(0, ((List) press("Delete", "mPass")).size());
	}

	@Test
	public void exitEndsMPassAndAStartListsWhatWasSaved() throws Exception {
		save("gmail", "hunter2");
		// Kept so that after Exit the test can check this store object was closed.
		RecordStoreImpl store = (RecordStoreImpl) RecordStore.openRecordStore("main", false);
		MIDlet first = midlet;
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command(current(), "Exit"), current());
		poll(() -> MIDletBridge.getCurrentMIDlet() != first);
		assertNotSame(first, MIDletBridge.getCurrentMIDlet());
		assertFalse(store.isOpen());
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitMPass(first);
		assertEquals("gmail", names((List) current()));
	}

	@Test
	public void pauseAndStartKeepTheRecords() throws Exception {
		List before = save("gmail", "hunter2");
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		// Start after pause must show a new list titled mPass, which await checks against before,
		// and it must still list gmail.
		access.startApp();
		assertEquals("gmail", names((List) await("mPass", before)));
	}

	@Test
	public void recordRules() throws Exception {
		DBConnection db = new DBConnection("rules");
		// Joining then splitting must give both fields back unchanged.
		String[] split = db.splitRecord(db.joinRecord(new String[] {"bank", "1234 5678"}));
		assertEquals("bank", split[0]);
		assertEquals("1234 5678", split[1]);
		// Without the separator both parts come back empty, so their concatenation is empty.
		split = db.splitRecord("no separator");
		assertEquals("", split[0] + split[1]);

		// addRecord returns the id that getRecord reads back; compare then orders the records by
		// name, bank before gmail.
		byte[] bank = db.getRecord(db.addRecord("bank"));
		byte[] gmail = db.getRecord(db.addRecord("gmail"));
		assertEquals(RecordComparator.PRECEDES, db.compare(bank, gmail));
		assertEquals(RecordComparator.EQUIVALENT, db.compare(bank, bank));
		assertEquals(RecordComparator.FOLLOWS, db.compare(gmail, bank));
		// Malformed bytes give the text Error rather than an exception.
		assertEquals("Error", db.recordToString(new byte[] {0, 9, 'x'}));
	}
}
