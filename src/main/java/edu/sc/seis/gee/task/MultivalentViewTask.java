/*
 * Collects named image and PDF URLs and shows the one picked in a toolbar combo box inside a
 * Multivalent browser panel. Names and URLs come from configuration keys, from selection events of
 * a linked dataset browser, and from invoke() scanning dataset parameters. Every source goes
 * through addURL, which filters by extension, escapes spaces and fills both nameURLMap and the
 * combo box, so the two stay keyed by the same display name. Choosing an item calls show, which
 * opens the URL in the browser. configure must run before getGUI, because initGUI reads params for
 * the task id and toolbar.
 */
package edu.sc.seis.gee.task;

import edu.iris.Fissures.IfParameterMgr.ParameterRef;
import edu.sc.seis.fissuresUtil.chooser.FileNameFilter;
import edu.sc.seis.fissuresUtil.exceptionHandler.GlobalExceptionHandler;
import edu.sc.seis.fissuresUtil.xml.DataSet;
import edu.sc.seis.gee.CommonAccess;
import edu.sc.seis.gee.FrameManager;
import edu.sc.seis.gee.configurator.ConfigurationException;
import edu.sc.seis.gee.task.dataSetBrowser.DataSetBrowser;
import edu.sc.seis.gee.task.dataSetBrowser.ParameterSelectedListener;
import edu.sc.seis.gee.task.dataSetBrowser.ParameterSelectionEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import multivalent.Browser;
import multivalent.Multivalent;

import org.apache.log4j.Logger;

/**
 * Viewer for GIF, PNG, JPEG and PDF urls, displayed in a Multivalent browser.
 * PDFs that are not already files are copied into the cache directory first.
 */
public class MultivalentViewTask implements GUITask {

    public void configure(Map params) throws ConfigurationException {
        this.params = params;
        // The dataset browser is optional; without it invoke() does nothing and only configured
        // URLs are offered.
        if(params.containsKey("datasetbrowser")) {
            String browserId = (String)params.get("datasetbrowser");
            TaskAction browserAction = CommonAccess.getCommonAccess()
                    .getTaskAction(browserId);
            datasetBrowser = (DataSetBrowser)browserAction.getTask();
            datasetBrowser
                    .addParameterSelectedListener(new ParameterSelectedListener() {

                        // Deselection events are ignored. A String parameter is used as the URL
                        // text, and a ParameterRef contributes its creator field.
                        public void parameterSelected(ParameterSelectionEvent event) {
                            if(event.isSelected()) {
                                Object param = event.getValue();
                                String st_url;
                                URL given_url;
                                if(param instanceof String) {
                                    st_url = (String)param;
                                } else if(param instanceof ParameterRef) {
                                    st_url = ((ParameterRef)param).creator;
                                } else {
                                    // With no xml:base, "none" has no protocol, so new URL throws
                                    // and the error is logged. With a base it resolves to a
                                    // relative URL that addURL rejects for lacking an image
                                    // extension.
                                    st_url = "none";
                                }
                                try {
                                    Object baseValue = event.getDataSet()
                                            .getParameter("xml:base");
                                    if(baseValue == null
                                            || !(baseValue instanceof String)) {
                                        given_url = new URL(st_url);
                                    } else {
                                        String baseStr = (String)baseValue;
                                        URL base = new URL(baseStr);
                                        given_url = new URL(base, st_url);
                                    }
                                    addURL(event.getName(), given_url);
                                    // addURL may reject the URL, so show is called only when the
                                    // name is in the map. A name kept from an earlier add still
                                    // passes, and its earlier URL is shown.
                                    if(nameURLMap.containsKey(event.getName())) {
                                        show(event.getName());
                                    }
                                } catch(MalformedURLException e) {
                                    logger.error("Bad image url, " + st_url, e);
                                }
                            }
                        }
                    });
        }
        //look for parameters with name starting with image_url_ or image_jar_
        Iterator it = params.keySet().iterator();
        while(it.hasNext()) {
            Object key = it.next();
            String stkey = (String)key;
            if(stkey.startsWith("image_url_")) {
                // "image_url_" is 10 characters, so key "image_url_map" yields display name "map".
                String name = stkey.substring(10);
                String st_url = (String)params.get(key);
                URL given_url;
                try {
                    given_url = new URL(st_url);
                    addURL(name, given_url);
                } catch(MalformedURLException e) {
                    // A bad configured URL fails the whole configuration rather than being
                    // skipped.
                    throw new ConfigurationException("Image Viewer could not parse url "
                            + st_url, e);
                }
            } else if(stkey.startsWith("image_jar_")) {
                // "image_jar_" is also 10 characters, so the same offset strips the prefix.
                String name = stkey.substring(10);
                String resource = (String)params.get(key);
                // The value is a path resolved by the class loader against the classpath, not a
                // URL.
                URL given_url = getClass().getClassLoader()
                        .getResource(resource);
                if(given_url == null) {
                    throw new ConfigurationException("Image Viewer could not find image: "
                            + stkey + "  from " + resource);
                }
                logger.debug("jar url is " + given_url);
                addURL(name, given_url);
            }
        }
        // The task action must be present in params; the combo box is placed on its toolbar.
        TaskAction taskAction = (TaskAction)params.get("gee.task.taskAction");
        taskAction.addToToolBar(comboBox);
        // Only SELECTED events call show, so the DESELECTED event for the previous item is
        // skipped. Because the listener is attached after the loop above, items added during
        // configuration do not trigger show.
        comboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    logger.debug("select " + e.getItem());
                    show((String)e.getItem());
                }
            }
        });
    }

    /**
     * With no selection it falls back to the root dataset. The root's own parameters are always
     * scanned, and the child is scanned only when there is exactly one. Otherwise an alert lists
     * the child names, including when there are none.
     */
    public void invoke() throws Exception {
        if(this.datasetBrowser != null) {
            DataSet[] datasets = this.datasetBrowser.getSelectedDataSets();
            if(datasets == null || datasets.length == 0) {
                DataSet dataset = CommonAccess.getCommonAccess()
                        .getDataSetRoot();
                retrieveImages(dataset);
                String[] dsNames = dataset.getDataSetNames();
                if(dsNames.length == 1) {
                    DataSet child = dataset.getDataSet(dsNames[0]);
                    retrieveImages(child);
                } else {
                    String dsNameStr = "";
                    for(int j = 0; j < dsNames.length; j++) {
                        dsNameStr = dsNameStr + dsNames[j] + " ";
                    }
                    JOptionPane.showMessageDialog(null, "There are "
                            + dsNames.length
                            + " datasets, and none is selected."
                            + dsNameStr, "alert", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                for(int counter = 0; counter < datasets.length; counter++) {
                    DataSet dataset = datasets[counter];
                    retrieveImages(dataset);
                }
            }
        }
    }

    public void destroy() {}

    public javax.swing.JComponent getMoreOptionsGUI()
    {
        return null;
    }

    /**
     * Built lazily, so the browser and toolbar buttons are created once, on the first call.
     */
    public javax.swing.JComponent getGUI()
    {
        if(panel == null)
            panel = initGUI();
        return panel;
    }

    public boolean hasMoreOptions()
    {
        return false;
    }

    public void show(String name) {
        logger.debug("before show " + name);
        try {
            // Ensures the browser exists before an event is queued to it.
            getGUI();
            // An unknown name gives a null lookup; the resulting exception is caught below and
            // reported with the null URL.
            String urlString = ((URL)nameURLMap.get(name)).toString();
            logger.debug("show " + urlString);
            // Only an exact ".pdf" or ".PDF" ending counts; a mixed-case ending is opened
            // unchanged.
            if(urlString.endsWith(".pdf") || urlString.endsWith(".PDF")) {
                urlString = findPDFAsFile(urlString);
                logger.debug("fixing pdf, now url=" + urlString);
            }
            // Text that is a valid URL but not a valid URI throws here and is reported by the
            // handler.
            URI uri = new URI(urlString);
            logger.debug("show " + uri);
            browser.eventq("openDocument", uri);
            browser.repaint();
        } catch(Exception e) {
            GlobalExceptionHandler.handle("Problam with URL in image viewer: "
                    + nameURLMap.get(name), e);
        }
        logger.debug("after show " + name);
    }

    /**
     * A "file:" URL is returned as is. Any other URL is mapped to a path under the cache
     * directory's PDF folder and copied there only if that file is missing. An existing cached
     * copy is reused without comparing it to the source.
     */
    public String findPDFAsFile(String url) throws MalformedURLException,
            FileNotFoundException, IOException {
        if(url.startsWith("file:"))
            return url;
        URL tempURL = new URL(url);
        String resourceName;
        if(url.startsWith("jar:file:")) {
            // get substring of everything past the '!'
            resourceName = url.substring(url.lastIndexOf("!") + 1);
        } else {
            resourceName = tempURL.getPath();
        }
        File tempPDF = new File(CommonAccess.getCacheDirectory() + "/PDF/"
                + resourceName);
        if(!tempPDF.exists()) {
            // A jar entry is looked up on the classpath, where the leading "/" makes it an absolute
            // resource name; any other URL is copied from itself.
            URL resourceURL = url.startsWith("jar:file:") ? getClass().getResource(resourceName)
                    : tempURL;
            logger.debug("resource =" + resourceName + " URL = "
                    + resourceURL.toString());
            copyFromURL(resourceURL, tempPDF);
        }
        return "file:///" + tempPDF.getPath().replace('\\', '/');
    }

    /**
     * Creates missing parent folders and overwrites outFile with the URL's bytes, copied in
     * 512-byte chunks. The loop ends when read returns -1. The input is opened before the try, and
     * the finally block closes it even if the output file cannot be opened.
     */
    void copyFromURL(URL url, File outFile) throws IOException {
        // make sure dir tree exists
        outFile.getParentFile().mkdirs();
        BufferedInputStream in = new BufferedInputStream(url.openStream());
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            byte[] tmp = new byte[512];
            int numRead = in.read(tmp, 0, tmp.length);
            while(numRead > 0) {
                out.write(tmp, 0, numRead);
                numRead = in.read(tmp, 0, tmp.length);
            }
        } finally {
            in.close();
            if(out != null) {
                out.close();
            }
        }
    }

    /**
     * Adds every parameter of one dataset whose value names an image or PDF, using the parameter
     * name as the display name. A later parameter with the same name replaces the earlier URL in
     * the map.
     */
    public void retrieveImages(DataSet dataSet) {
        logger.debug("The NAME of THE dataset in RETRIEVE IMAGES is "
                + dataSet.getName());
        String[] paramNames = dataSet.getParameterNames();
        URL base = null;
        Object baseValue = dataSet.getParameter("xml:base");
        if(baseValue != null && baseValue instanceof String) {
            String baseStr = (String)baseValue;
            try {
                // A malformed base is only logged; base stays null and each value must then be an
                // absolute URL.
                base = new URL(baseStr);
            } catch(MalformedURLException e) {
                logger.warn("Problem with url: " + baseStr, e);
            }
        }
        for(int i = 0; i < paramNames.length; i++) {
            logger.debug("Param name=" + paramNames[i]);
            // Event and channel parameters are skipped before their values are fetched.
            if(!paramNames[i].startsWith("edu.sc.seis.fissuresUtil.xml#EVENT")
                    && !paramNames[i].startsWith("edu.sc.seis.fissuresUtil.xml#CHANNEL_")) {
                Object param = dataSet.getParameter(paramNames[i]);
                String paramStr = null;
                if(param instanceof String) {
                    paramStr = (String)param;
                } else if(param instanceof ParameterRef) {
                    paramStr = ((ParameterRef)param).creator;
                }
                // The extension test here is case-sensitive and lowercase only. addURL repeats an
                // equivalent test on the resolved URL.
                if(paramStr != null
                        && paramStr.length() != 0
                        && (paramStr.endsWith(".gif") || paramStr.endsWith(".png")
                                || paramStr.endsWith(".jpg")
                                || paramStr.endsWith(".pdf") || paramStr.endsWith(".jpeg")))
                {
                    try {
                        URL url = null;
                        if(base != null) {
                            url = new URL(base, paramStr);
                        } else {
                            url = new URL(paramStr);
                        }
                        logger.debug("Adding to image viewer " + paramNames[i]
                                + " " + url.toString());
                        addURL(paramNames[i], url);
                    } catch(MalformedURLException e) {
                        GlobalExceptionHandler.handle(e);
                    }
                }
            }
        }
    }

    /**
     * Holds the display names that key nameURLMap. configure, addURL, printToFile and the save
     * button all read it.
     */
    protected javax.swing.JComboBox comboBox = new javax.swing.JComboBox();

    javax.swing.JPanel initGUI()
    {
        Multivalent v = Multivalent.getInstance();
        // The browser is looked up by this task's id, so configure must have supplied
        // "gee.task.id".
        browser = v.getBrowser((String)params.get("gee.task.id"), "Basic");
        javax.swing.JPanel jPanel = new javax.swing.JPanel();
        jPanel.setLayout(new java.awt.BorderLayout());
        jPanel.add(browser, java.awt.BorderLayout.CENTER);
        TaskAction taskAction = (TaskAction)params.get("gee.task.taskAction");
        javax.swing.JButton b = new javax.swing.JButton("page back");
        // Page buttons send fixed commands to the browser's event queue.
        b.addActionListener(new SemanticSender(browser, "previousPage", null));
        taskAction.addToToolBar(b);
        b = new javax.swing.JButton("page next");
        b.addActionListener(new SemanticSender(browser, "nextPage", null));
        taskAction.addToToolBar(b);
        b = new javax.swing.JButton(new ImageIcon(getClass().getClassLoader()
                .getResource("edu/sc/seis/gee/data/images/pdf.png")));
        b.setMargin(new java.awt.Insets(0, 0, 0, 0));
        b.setToolTipText("Click this button to save this pdf file for viewing outside of GEE");
        // The save button reads the selected name and URL only for the error message; printToFile
        // looks them up again itself. Any failure, including a cancelled or empty selection
        // lookup, goes to the global handler.
        b.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Object name = null;
                URL url = null;
                try {
                    name = comboBox.getItemAt(comboBox.getSelectedIndex());
                    url = (URL)nameURLMap.get(name);
                    printToFile();
                } catch(Exception ex) {
                    GlobalExceptionHandler.handle("Unable to get file for "
                            + name + " url=" + url, ex);
                }
            }
        });
        taskAction.addToToolBar(b);
        return jPanel;
    }

    /**
     * A null URL becomes the empty string and is rejected by the extension test below, so nothing
     * is stored.
     */
    public void addURL(String name, URL url) {
        String urlName;
        if(url != null) {
            urlName = url.toString();
        } else {
            urlName = "";
        }
        logger.debug("addURL " + urlName);
        if(urlName != null
                && urlName.length() != 0
                && (urlName.endsWith(".gif") || urlName.endsWith(".png")
                        || urlName.endsWith(".jpg") || urlName.endsWith(".pdf") || urlName.endsWith(".jpeg"))) {
            // if there is a ' ' in the name, we will need to change it to
            // %20
            if(urlName.indexOf(' ') != -1) {
                urlName = urlName.replaceAll(" ", "%20");
                try {
                    url = new URL(urlName);
                } catch(MalformedURLException e) {
                    GlobalExceptionHandler.handle("Cannot construct a URL from this string: "
                            + urlName, e);
                }
            }
            // Putting an existing name replaces its URL. The scan below keeps the combo box from
            // listing the name twice.
            nameURLMap.put(name, url);
            for(int i = 0; i < comboBox.getItemCount(); i++) {
                if(comboBox.getItemAt(i).equals(name)) { return; }
            }
            comboBox.addItem(name);
        }
        logger.debug("after addUrl " + urlName);
    }

    /**
     * Copies the selected item's target to a file the user picks and returns that file, or null if
     * the dialog is cancelled.
     */
    public File printToFile() throws MalformedURLException,
            FileNotFoundException, IOException {
        Object name = comboBox.getItemAt(comboBox.getSelectedIndex());
        URL url = (URL)nameURLMap.get(name);
        String urlString = url.toString();
        String extension = urlString.substring(urlString.lastIndexOf(".") + 1);
        if(extension == null)
            extension = "";
        logger.debug("print " + urlString);
        if(extension.equals("pdf") || extension.equals("PDF")) {
            urlString = findPDFAsFile(urlString);
            logger.debug("fixing pdf, now url=" + urlString);
            // A PDF is first cached locally, so the final copy reads from the cache file rather
            // than the source.
            url = new URL(urlString);
        }
        String outFilename = chooseOutputFile(extension);
        if(outFilename != null) {
            File outFile = new File(outFilename);
            copyFromURL(url, outFile);
            return outFile;
        }
        return null;
    }

    /**
     * Offers "output.<extension>" as the default name and returns the absolute path, or null on
     * cancel.
     */
    private String chooseOutputFile(String extension) {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameFilter(new String[] {extension}));
        fc.setDialogTitle("Save to File");
        fc.setSelectedFile(new File("output." + extension));
        int returnVal = fc.showSaveDialog(null);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            String newExtension = file.getName()
                    .substring(file.getName().lastIndexOf('.') + 1);
            // The comparison ignores case: "report.PDF" is kept, while "report" has no dot,
            // compares whole, and becomes "report.pdf".
            if(!newExtension.equalsIgnoreCase(extension)) {
                file = new File(file.getAbsolutePath() + "." + extension);
            }
            if(file.exists()) {
                Object[] options = {"Replace", "Choose Again", "Cancel"};
                int n = JOptionPane.showOptionDialog(FrameManager.getManager()
                        .getCurrentFrame(), "File " + file.getName()
                        + " exists, replace?", "File Exists",
                                                     JOptionPane.YES_NO_CANCEL_OPTION,
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     null, options, options[0]);
                logger.debug("return val is " + n);
                // showOptionDialog returns the option index, so "Replace" is 0 (YES), "Choose
                // Again" is 1 (NO) and "Cancel" is 2 (CANCEL).
                if(n == JOptionPane.CANCEL_OPTION || n == JOptionPane.CLOSED_OPTION) { return null; }
                // "Choose Again" reopens the chooser by recursion. The user can repeat this any
                // number of times.
                if(n == JOptionPane.NO_OPTION) { return chooseOutputFile(extension); }
            }
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Forwards the same command and argument to the browser's event queue on every action.
     */
    static class SemanticSender implements java.awt.event.ActionListener {

        Browser br_;

        String cmd_;

        Object arg_;

        SemanticSender(Browser br, String cmd, Object arg)
        {
            this.br_ = br;
            this.cmd_ = cmd;
            this.arg_ = arg;
        }

        public void actionPerformed(ActionEvent e)
        {
            br_.eventq(cmd_, arg_);
        }
    }

    /**
     * Maps each display name to its URL. Entries are only added or replaced, never removed.
     */
    protected java.util.HashMap nameURLMap = new java.util.HashMap();

    /**
     * Stays null until initGUI runs via getGUI.
     */
    Browser browser;

    javax.swing.JPanel panel;

    DataSetBrowser datasetBrowser;

    /**
     * Kept from configure for use by initGUI.
     */
    Map params;

    static URI URI_DEMO = URI.create("http://www.demo.example");

    /**
     * Logger named for this class.
     */
    static Logger logger = Logger.getLogger(MultivalentViewTask.class);
}
