// Stand-in for Multivalent's document browser, a renderer that is not rebuilt here: it keeps
// the open document's URI and page, moved by eventq, and paints them as text.
package multivalent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.net.URI;

import javax.swing.JComponent;

public class Browser extends JComponent {

    public Browser() {
        setPreferredSize(new Dimension(400, 300));
    }

    public void eventq(String command, Object arg) {
        if(command.equals("openDocument")) {
            document = (URI)arg;
            page = 1;
        } else if(command.equals("nextPage")) {
            page++;
        } else if(command.equals("previousPage") && page > 1) {
            page--;
        }
        repaint();
    }

    public URI getDocument() {
        return document;
    }

    public int getPage() {
        return page;
    }

    protected void paintComponent(Graphics g) {
        g.drawString(document == null ? "no document" : document + "  page " + page, 10, 20);
    }

    URI document;

    int page = 1;
}
