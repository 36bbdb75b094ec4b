/*
 * Tests that drive the NeuronPersistentJ_v1 plugin end to end on a synthetic stack of white
 * squares. The plugin runs on its own thread, and the test thread answers its modal dialogs by
 * finding them by title and button and dispatching button events on the AWT event thread. Each
 * test then checks the D0.tif to D5.tif files written to a temporary folder, the barcode plot, or
 * the Log's error lines. The stack must be shown and current before the plugin starts. The
 * answered set keeps one dialog from being clicked twice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plugin as ImageJ's Plugins menu does, on a shown stack, and answers its dialogs as a
 * user would.
 */
public class NeuronPersistentJ_v1Test {

	/**
	 * Each test gets a fresh empty folder, which the cancel test expects to stay empty.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds dialogs already clicked, so a dialog that is still closing is not matched again.
	 */
	private final Set<Window> answered = new HashSet<Window>();

	/** Squares A, B, C and E: x, y and the last slice that holds them. */
	private static final int[][] SQUARES = {{5, 5, 5}, {30, 10, 4}, {20, 40, 1}, {45, 45, 1}};

	@BeforeClass
	public static void startImageJ() {
		new ImageJ(ImageJ.NO_SHOW); // the Log, where IJ.error writes once redirected, needs it
	}

	@After
	public void closeAll() {
		// Clearing changes keeps closeAllWindows from asking to save edited images, which would
		// block it; the null check covers the case with no image open.
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList())
			WindowManager.getImage(id).changes = false;
		WindowManager.closeAllWindows();
		// Empties the Log so the next test's contains checks see only its own messages.
		IJ.log("\\Clear");
	}

	@Test
	public void savesEachFiltrationAndDrawsOneBarPerTracing() throws Exception {
		showStack(0);
		runToTheEnd();

		// The squares each filtration D<d> keeps, d from 0 to 5.
		String[] kept = new String[6];
		for (int d = 0; d <= 5; d++) {
			ImagePlus saved = IJ.openImage(new File(folder.getRoot(), "D" + d + ".tif").getPath());
			assertNotNull("D" + d + ".tif", saved);
			kept[d] = "";
			// Samples each square 4 pixels in from its corner, its centre on an 8-pixel side; a
			// nonzero pixel adds that square's letter in SQUARES order.
			for (int s = 0; s < SQUARES.length; s++)
				if (saved.getProcessor().getPixel(SQUARES[s][0] + 4, SQUARES[s][1] + 4) != 0)
					kept[d] += "ABCE".charAt(s);
		}
		// C and E end on slice 1 yet are expected to be kept only from D4, while A, which lasts to
		// slice 5, is expected in every filtration.
		assertArrayEquals(new String[] {"A", "AB", "AB", "AB", "ABCE", "ABCE"}, kept);

		// Each row of the barcode holds the filtrations of one tracing: E, C, B, A.
		PlotWindow window = (PlotWindow) WindowManager.getWindow("Barcode of the filtration");
		assertNotNull(window);
		Plot plot = window.getPlot();
		// Keyed by the plot's y, each with a sorted set of x, so the result does not depend on the
		// order of the data objects.
		Map<Float, Set<Float>> rows = new TreeMap<Float, Set<Float>>();
		for (int i = 0; i < plot.getDataObjectDesignations().length; i++) {
			float[][] data = plot.getDataObjectArrays(i);
			for (int p = 0; p < data[0].length; p++) {
				if (!rows.containsKey(data[1][p]))
					rows.put(data[1][p], new TreeSet<Float>());
				rows.get(data[1][p]).add(data[0][p]);
			}
		}
		// Expected rows 1 and 2 span x 4 to 5, row 3 spans x 1 to 5 and row 4 spans x 0 to 5.
		assertEquals("{1.0=[4.0, 5.0], 2.0=[4.0, 5.0], 3.0=[1.0, 2.0, 3.0, 4.0, 5.0], "
				+ "4.0=[0.0, 1.0, 2.0, 3.0, 4.0, 5.0]}", rows.toString());
	}

	@Test
	public void savesEmptyFiltrationsWhereNoTracingPersists() throws Exception {
		showStack(1); // the squares start on slice 2, so none persists in slice 1
		runToTheEnd();
		for (int d = 0; d <= 5; d++)
			assertEquals("D" + d, 0.0, IJ.openImage(folder.getRoot() + "/D" + d + ".tif").getStatistics().max, 0);
		assertNotNull(WindowManager.getWindow("Barcode of the filtration"));
	}

	@Test
	public void refusesWithoutOneStackAndStopsOnCancel() throws Exception {
		// Called before each run that is expected to report an error.
		IJ.redirectErrorMessages();
		startPlugin().join(10000);
		assertTrue(IJ.getLog().contains("No images are open."));

		ImagePlus stack = showStack(0);
		IJ.createImage("Other", "8-bit black", 64, 64, 1).show();
		IJ.redirectErrorMessages();
		Thread plugin = startPlugin();
		// The folder dialog must be answered before the plugin reports that more than one image is
		// open.
		answerFolderDialog("OK");
		plugin.join(10000);
		assertTrue(IJ.getLog().contains("There must be only one stack open."));
		WindowManager.getImage("Other").close();

		plugin = startPlugin();
		answerFolderDialog("Cancel");
		plugin.join(10000);
		// After Cancel, the thread must end, nothing may be written and the stack must stay open.
		assertFalse(plugin.isAlive());
		assertEquals(0, folder.getRoot().list().length);
		assertEquals(1, WindowManager.getImageCount());
		assertTrue(stack.isVisible());
	}

	/** Blank slices, then squares filled white on their slices; then Invert LUT. */
	private ImagePlus showStack(int empty) throws Exception {
		// Slices 1 to empty stay blank; each square is filled 8 by 8 from slice 1+empty through
		// square[2]+empty.
		ImagePlus imp = IJ.createImage("Tracings", "8-bit black", 64, 64, 5 + empty);
		for (int[] square : SQUARES)
			for (int s = 1 + empty; s <= square[2] + empty; s++) {
				ImageProcessor ip = imp.getStack().getProcessor(s);
				ip.setValue(255);
				ip.fillRect(square[0], square[1], 8, 8);
			}
		IJ.run(imp, "Invert LUT", "");
		imp.show();
		// show() returns before the window is current, and the plugin needs the stack as the
		// current image.
		while (WindowManager.getCurrentImage() != imp)
			Thread.sleep(50);
		return imp;
	}

	private void runToTheEnd() throws Exception {
		Thread plugin = startPlugin();
		answerFolderDialog("OK");
		press("Median...", "OK");
		press("Process Stack?", "Yes");
		// The two-minute limit lets the isAlive check fail instead of the test hanging.
		plugin.join(120000);
		assertFalse(plugin.isAlive());
	}

	private Thread startPlugin() {
		// Off the test thread, because each modal dialog blocks its caller until it is answered.
		Thread plugin = new Thread(new Runnable() {
			public void run() {
				IJ.runPlugIn("NeuronPersistentJ_v1", "");
			}
		});
		plugin.start();
		return plugin;
	}

	private void answerFolderDialog(String button) throws Exception {
		Dialog dialog = waitForDialog("Choose a directory...", button);
		// Types the temporary folder's path into the chooser's text field.
		find(dialog, JTextField.class, null).setText(folder.getRoot().getPath());
		click(find(dialog, Button.class, button));
	}

	private void press(String title, String button) throws Exception {
		click(find(waitForDialog(title, button), Button.class, button));
	}

	/** Waits for a shown dialog, not answered yet, with this title and button. */
	private Dialog waitForDialog(String title, String button) throws Exception {
		// 1200 tries of 50 ms each allow 60 seconds before failing.
		for (int tries = 0; tries < 1200; tries++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && !answered.contains(w)
						&& title.equals(((Dialog) w).getTitle()) && find(w, Button.class, button) != null) {
					answered.add(w);
					return (Dialog) w;
				}
		throw new AssertionError("no dialog " + title + " with " + button);
	}

	private static <T extends Component> T find(Container parent, Class<T> type, String label) {
		for (Component c : parent.getComponents()) {
			// The label check casts to Button, so a label may be passed only when the type is
			// Button.
			if (type.isInstance(c) && (label == null || label.equals(((Button) c).getLabel().trim())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void click(final Button button) throws Exception {
		// invokeAndWait returns only after the button's listeners have run on the event thread.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
			}
		});
	}
}
