/*
 * Drives the program through Start, either on the example files or on one-task configs written to
 * a temporary folder, and then inspects the viewer task through its comboBox and browser fields
 * and its toolbar. Each start registers new actions under the same ids in the CommonAccess
 * singleton, so lookups by id reach the most recent start's tasks. Modal dialogs are opened
 * through invokeLater, because they block; the test thread polls the windows with find and answers
 * them. Every test gets its own cache folder and disposes every window at the end.
 */
package edu.sc.seis.gee.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.sc.seis.gee.CommonAccess;
import edu.sc.seis.gee.FrameManager;
import edu.sc.seis.gee.Start;
import edu.sc.seis.gee.configurator.ConfigurationException;
import edu.sc.seis.gee.task.dataSetBrowser.DataSetBrowser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.Position;

import com.sun.net.httpserver.HttpServer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as Start joins it, on the example configuration and dataset.
 */
public class MultivalentViewTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Set before any start, so CommonAccess.getCacheDirectory resolves into this test's fresh
        // folder; the PDF test looks for copies there.
        System.setProperty("cacheDirectory", tmp.newFolder("cache").getPath());
    }

    @After
    public void tearDown() {
        // Disposing does not fire the frame's EXIT_ON_CLOSE, which reacts only to a close request,
        // so the JVM keeps running. It also removes stale frames and dialogs that a later find
        // could otherwise pick up.
        for(Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    @Test
    public void mainOpensTheWindowWithBothTasks() throws Exception {
        // With two arguments and a valid config, main reaches no System.exit.
        Start.main(new String[] {"example/viewer.properties", "example/dataset.xml"});
        JFrame frame = FrameManager.getManager().getCurrentFrame();
        assertTrue(frame.isShowing());
        assertEquals("Image Viewer", frame.getTitle());
        assertTrue(task("browser").getGUI().isShowing());
        assertTrue(viewer().getGUI().isShowing());
    }

    @Test
    public void configuredEntriesAreListedShownAndPaged() throws Exception {
        startExample();
        MultivalentViewTask viewer = viewer();
        assertEquals(Arrays.asList("icon", "overview"), sorted(entries(viewer)));
        viewer.comboBox.setSelectedItem("icon");
        viewer.comboBox.setSelectedItem("overview");
        assertEquals("file:example/map.png", viewer.browser.getDocument().toString());
        // Opening a document starts at page 1, so two next clicks give page 3, and one back click
        // then gives 2.
        button("page next").doClick();
        button("page next").doClick();
        assertEquals(3, viewer.browser.getPage());
        button("page back").doClick();
        assertEquals(2, viewer.browser.getPage());
    }

    @Test
    public void badConfiguredEntriesFailConfigure() throws Exception {
        // Each bad entry is tried alone in a one-task config; configure must reject it before any
        // window is built.
        String[] entries = {"image_url_bad=no url.png", "image_jar_missing=no/such/image.png"};
        for(int i = 0; i < entries.length; i++) {
            try {
                // The "viewer." prefix makes Start hand the viewer the param "image_url_bad" or
                // "image_jar_missing".
                start("viewer." + entries[i], "example/dataset.xml");
                fail(entries[i]);
            } catch(ConfigurationException e) {
                assertTrue(e.getMessage().startsWith("Image Viewer could not"));
            }
        }
    }

    @Test
    public void selectedParameterIsShownResolvedAgainstXmlBase() throws Exception {
        startExample();
        MultivalentViewTask viewer = viewer();
        select("map");
        assertTrue(entries(viewer).contains("map"));
        assertEquals("file:example/map.png", viewer.browser.getDocument().toString());
        select("report");
        assertEquals("file:example/report.pdf", viewer.browser.getDocument().toString());
        // The appender collects only ERROR-level log lines, and only while "comment" is selected;
        // the check requires that selecting that parameter adds no entry and logs no error.
        StringWriter errors = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), errors);
        appender.setThreshold(Level.ERROR);
        Logger.getRootLogger().addAppender(appender);
        select("comment");
        Logger.getRootLogger().removeAppender(appender);
        assertFalse(entries(viewer).contains("comment"));
        assertEquals("", errors.toString());
    }

    @Test
    public void invokeListsTheImagesOfTheSelectedDataSets() throws Exception {
        startExample();
        // getNextMatch returns the first visible row whose text starts with the prefix;
        // addSelectionPath keeps the earlier row selected, so both datasets end up selected.
        tree().addSelectionPath(tree().getNextMatch("event", 0, Position.Bias.Forward));
        tree().addSelectionPath(tree().getNextMatch("station", 0, Position.Bias.Forward));
        // Going through the action, not invoke, means an exception is handled as a button click
        // would handle it; the null event is never read.
        CommonAccess.getCommonAccess().getTaskAction("viewer").actionPerformed(null);
        assertEquals(Arrays.asList("icon", "map", "overview", "report", "seismogram"),
                     sorted(entries(viewer())));
    }

    @Test
    public void invokeWithNothingSelectedTakesTheRootAndItsOnlyChild() throws Exception {
        startExample();
        viewer().invoke();
        assertTrue(entries(viewer()).containsAll(Arrays.asList("map", "report", "seismogram")));
    }

    @Test
    public void invokeWithNothingSelectedAndSeveralDataSetsAlerts() throws Exception {
        // A root with two empty child datasets, so an invoke with nothing selected has no single
        // child to fall back on.
        File dataSet = tmp.newFile("several.xml");
        Files.write(dataSet.toPath(),
                    "<dataset name='root'><dataset name='a'/><dataset name='b'/></dataset>".getBytes());
        Start.start("example/viewer.properties", dataSet.getPath());
        // The alert is modal, so it is opened on the event thread while this thread waits for it
        // in find; setting its value then closes it.
        SwingUtilities.invokeLater(() -> CommonAccess.getCommonAccess().getTaskAction("viewer").actionPerformed(null));
        JOptionPane alert = (JOptionPane)find(JOptionPane.class);
        // The message ends with the child names, each followed by a space: "a b ".
        assertTrue(alert.getMessage().toString().endsWith("a b "));
        alert.setValue(JOptionPane.OK_OPTION);
    }

    @Test
    public void pdfThatIsNotAFileIsCopiedIntoTheCache() throws Exception {
        byte[] manual = Files.readAllBytes(new File("src/test/resources/edu/sc/seis/gee/task/manual.pdf").toPath());
        // Port 0 lets the system pick a free port, which is read back into the configured URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/web/", exchange -> {
            exchange.sendResponseHeaders(200, manual.length);
            exchange.getResponseBody().write(manual);
            exchange.close();
        });
        server.start();
        try {
            start("viewer.image_url_manual=jar:file:/gee.jar!/edu/sc/seis/gee/task/manual.pdf\n"
                  + "viewer.image_url_web=http://localhost:" + server.getAddress().getPort() + "/web/manual.pdf",
                  "example/dataset.xml");
            // Each entry name is paired with its expected copy under the cache: "PDF/" plus the
            // path after "!/" for the jar URL, or plus the URL path for the web one.
            String[][] namesAndCopies = {{"manual", "PDF/edu/sc/seis/gee/task/manual.pdf"}, {"web", "PDF/web/manual.pdf"}};
            for(int i = 0; i < namesAndCopies.length; i++) {
                viewer().show(namesAndCopies[i][0]);
                File copy = new File(CommonAccess.getCacheDirectory(), namesAndCopies[i][1]);
                assertEquals(copy, new File(viewer().browser.getDocument()));
                assertArrayEquals(manual, Files.readAllBytes(copy.toPath()));
            }
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void saveWritesTheEntryAndCancelOrCloseKeepsAnExistingFile() throws Exception {
        startExample();
        MultivalentViewTask viewer = viewer();
        // Saving as "saved" is expected to produce "saved.png"; the loop waits up to 5 seconds,
        // since the file may appear after the chooser returns.
        File saved = new File(tmp.getRoot(), "saved.png");
        viewer.comboBox.setSelectedItem("overview");
        save(new File(tmp.getRoot(), "saved"));
        for(int tries = 0; !saved.exists() && tries < 50; tries++) {
            Thread.sleep(100);
        }
        byte[] map = Files.readAllBytes(new File("example/map.png").toPath());
        assertArrayEquals(map, Files.readAllBytes(saved.toPath()));
        // The file now exists, so each further save asks to overwrite; both answering Cancel and
        // closing the dialog must leave the map bytes unchanged.
        viewer.comboBox.setSelectedItem("icon");
        // Cancel, then closing the dialog as Escape does
        Object[] answers = {"Cancel", Integer.valueOf(JOptionPane.CLOSED_OPTION)};
        for(int i = 0; i < answers.length; i++) {
            save(saved);
            JOptionPane exists = (JOptionPane)find(JOptionPane.class);
            exists.setValue(answers[i]);
            // Gives any write that would happen time to finish before the bytes are compared.
            Thread.sleep(500);
            assertArrayEquals(map, Files.readAllBytes(saved.toPath()));
        }
    }

    /**
     * The click goes through invokeLater because it opens a modal chooser; this thread then finds
     * the chooser, sets the file and approves it.
     */
    void save(File file) throws Exception {
        AbstractButton saveButton = button("Click this button to save this pdf file for viewing outside of GEE");
        SwingUtilities.invokeLater(() -> saveButton.doClick());
        JFileChooser chooser = (JFileChooser)find(JFileChooser.class);
        chooser.setSelectedFile(file);
        chooser.approveSelection();
    }

    void startExample() throws Exception {
        Start.start("example/viewer.properties", "example/dataset.xml");
    }

    void start(String viewerEntry, String dataSetFile) throws Exception {
        // A config with only the viewer task plus one extra line, so no browser exists in these
        // runs.
        File config = tmp.newFile();
        Files.write(config.toPath(),
                    ("tasks=viewer\nviewer.class=edu.sc.seis.gee.task.MultivalentViewTask\n"
                            + viewerEntry).getBytes());
        Start.start(config.getPath(), dataSetFile);
    }

    GUITask task(String id) {
        return CommonAccess.getCommonAccess().getTaskAction(id).getTask();
    }

    MultivalentViewTask viewer() {
        return (MultivalentViewTask)task("viewer");
    }

    JTree tree() {
        // The browser's GUI is a scroll pane, and its viewport view is the tree.
        return (JTree)((JScrollPane)((DataSetBrowser)task("browser")).getGUI()).getViewport()
                .getView();
    }

    void select(String name) {
        tree().setSelectionPath(tree().getNextMatch(name, 0, Position.Bias.Forward));
    }

    List entries(MultivalentViewTask viewer) {
        List entries = new java.util.ArrayList();
        for(int i = 0; i < viewer.comboBox.getItemCount(); i++) {
            entries.add(viewer.comboBox.getItemAt(i));
        }
        return entries;
    }

    List sorted(List entries) {
        java.util.Collections.sort(entries);
        return entries;
    }

    /**
     * Only the direct children of the viewer's own toolbar are searched, matching either button
     * text or tooltip.
     */
    AbstractButton button(String textOrTip) {
        Component[] components = CommonAccess.getCommonAccess().getTaskAction("viewer")
                .getToolBar().getComponents();
        for(int i = 0; i < components.length; i++) {
            if(components[i] instanceof AbstractButton
                    && (textOrTip.equals(((AbstractButton)components[i]).getText())
                            || textOrTip.equals(((AbstractButton)components[i]).getToolTipText()))) {
                return (AbstractButton)components[i];
            }
        }
        throw new AssertionError("no button " + textOrTip);
    }

    /**
     * Waits up to ten seconds for a shown window holding a component of the type.
     */
    static Component find(Class type) throws InterruptedException {
        // 100 tries, 100 ms apart, give the 10 seconds; windows that are not showing are skipped.
        for(int tries = 0; tries < 100; tries++) {
            for(Window window : Window.getWindows()) {
                Component found = window.isShowing() ? find(window, type) : null;
                if(found != null) { return found; }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    /**
     * Depth first, and the container itself is tested before its children, so the outermost match
     * wins.
     */
    static Component find(Container parent, Class type) {
        if(type.isInstance(parent)) { return parent; }
        Component[] children = parent.getComponents();
        for(int i = 0; i < children.length; i++) {
            Component found = children[i] instanceof Container ? find((Container)children[i], type) : null;
            if(found != null) { return found; }
        }
        return null;
    }
}
