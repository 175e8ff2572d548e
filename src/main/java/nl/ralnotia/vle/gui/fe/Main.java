package nl.ralnotia.vle.gui.fe;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import nl.ralnotia.vle.gui.Configuration;

/**
 * The main window, which Bootstrap runs when it is given no class name.
 */
public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("VLe");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JMenuItem settingsItem = new JMenuItem(Configuration.getInstance().getAction(null));
        settingsItem.setText("Settings...");
        JMenu menu = new JMenu("Edit");
        menu.add(settingsItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        frame.setJMenuBar(menuBar);
        frame.setSize(640, 480);
        frame.setVisible(true);
    }
}
