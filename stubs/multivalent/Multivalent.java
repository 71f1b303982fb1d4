// Stand-in for the Multivalent document browser library, which no package registry serves:
// it hands out one stand-in Browser per name.
package multivalent;

import java.util.HashMap;

public class Multivalent {

    public static Multivalent getInstance() {
        return instance;
    }

    public Browser getBrowser(String name, String system) {
        Browser browser = (Browser)browsers.get(name);
        if(browser == null) {
            browser = new Browser();
            browsers.put(name, browser);
        }
        return browser;
    }

    HashMap browsers = new HashMap();

    static Multivalent instance = new Multivalent();
}
