package alberix.framework.cldc10;

import javax.microedition.midlet.MIDlet;

/**
 * <code>AdvancedAssertion</code> is the MIDlet that every test runs as.
 */
public abstract class AdvancedAssertion extends MIDlet {
}
