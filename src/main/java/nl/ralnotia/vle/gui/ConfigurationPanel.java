/*
 * Swing form for editing a set of settings: a directory for module definitions, four service URIs,
 * a VNC port, and UPNP and demo-mode flags. Each getter reads straight from its widget. Each
 * setter reads the old value, writes the widget, then fires a bound property change, so listeners
 * see changes made through the setters but not typing in the fields. The four URI fields share one
 * input verifier that rejects text java.net.URI cannot parse, and the URI getters log such text
 * and return null. Selecting or clearing the demo-mode box enables or disables the directory
 * chooser and the URI fields through checkDemoMode.
 */
package nl.ralnotia.vle.gui;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class ConfigurationPanel extends javax.swing.JPanel {

    private InputVerifier urliv = new InputVerifier(){

        @Override
        public boolean verify(JComponent input) {
            // The cast assumes the verifier is installed only on JTextFields, which holds for
            // every use in initComponents.
            JTextField tf = (JTextField)input;
            String t = tf.getText();
            if (t.isEmpty()) return true;
            try {
                //check whether the text is a valid URI
                new URI(t);
            } catch (URISyntaxException ex) {
                Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
            return true;
        }
        
    };
    /**
     * Unlike the final fields, this one is created inside initComponents, not at declaration, so
     * it stays null until that method runs.
     */
    private javax.swing.JCheckBox demoModeCheckBox;

    /**
     * Creates new form ConfigurationPanel
     */
    public ConfigurationPanel() {
        // This must run before checkDemoMode, which reads demoModeCheckBox through isDemoMode.
        initComponents();
        checkDemoMode();
    }
    
    /**
     * Disables the directory chooser and the four URI fields while demo mode is selected, and
     * enables them otherwise. The port spinner and UPNP box stay usable either way. Each call only
     * copies the current check box state, so repeated calls change nothing.
     */
    private void checkDemoMode() {
        hammerUrlTextField.setEnabled(! isDemoMode());
        mdfRepFileField.setEnabled(! isDemoMode());
        repUrlTextField.setEnabled(! isDemoMode());
        rmUrlTextField.setEnabled(! isDemoMode());
        rtsmUrlTextField.setEnabled(! isDemoMode());
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        // The no-argument JSpinner gets a SpinnerNumberModel starting at 0 with no bounds.
        // getVncPort's cast relies on this, and the -1 mentioned in the label is accepted because
        // no minimum is set.
        vncPortSpinner = new javax.swing.JSpinner();
        jLabel5 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        demoModeCheckBox = new javax.swing.JCheckBox();
        jLabel3 = new javax.swing.JLabel();
        repUrlTextField = new javax.swing.JTextField();

        jLabel1.setText("MDF repository"); // NOI18N
        jLabel1.setToolTipText("Path  to  the  directory  where \nmodules definitions are saved"); // NOI18N

        rtsmUrlTextField.setInputVerifier(urliv);

        jLabel2.setText("RTSM Service URL"); // NOI18N
        jLabel2.setToolTipText("URL of a service where RTSM is installed"); // NOI18N

        // Only directories can be chosen, not plain files.
        mdfRepFileField.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

        jLabel5.setText("VNC port (-1 for autoassign)"); // NOI18N

        enableUPNPCheckBox.setText("Enable UPNP"); // NOI18N

        rmUrlTextField.setInputVerifier(urliv);

        jLabel7.setText("RM Service URL"); // NOI18N
        jLabel7.setToolTipText("URL of a service where RM is installed"); // NOI18N

        jLabel8.setText("Hammer URL"); // NOI18N
        jLabel8.setToolTipText("URL of a service where HAMMER is running"); // NOI18N

        hammerUrlTextField.setInputVerifier(urliv);

        demoModeCheckBox.setText("Demo mode"); // NOI18N
        // A button's ChangeListener fires on every model change, such as rollover, arm and press,
        // not only on selection. checkDemoMode therefore runs often, but each extra run leaves the
        // fields as they were.
        demoModeCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                demoModeCheckBoxStateChanged(evt);
            }
        });

        jLabel3.setText("Repository URL"); // NOI18N

        repUrlTextField.setInputVerifier(urliv);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        // In the horizontal layout, the MDF label is fixed at 138 px and followed by a 20 px gap
        // before the stretching file field. The RTSM, RM and Hammer labels share a column, with
        // their fields side by side in a second column. The bottom row holds the port label, an 82
        // px spinner, the UPNP box and, 28 px further on, the demo box.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                            .add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 138, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(20, 20, 20)
                            .add(mdfRepFileField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                .add(jLabel2)
                                .add(jLabel7)
                                .add(jLabel8))
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                .add(rtsmUrlTextField)
                                .add(rmUrlTextField)
                                .add(hammerUrlTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE)
                                .add(org.jdesktop.layout.GroupLayout.TRAILING, repUrlTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE))))
                    .add(layout.createSequentialGroup()
                        .add(jLabel5)
                        .add(6, 6, 6)
                        .add(vncPortSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 82, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(enableUPNPCheckBox)
                        .add(28, 28, 28)
                        .add(demoModeCheckBox))
                    .add(jLabel3))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // In the vertical layout, rows are stacked from MDF down to repository. The gap above the
        // port row can grow without limit, so extra height collects there and the bottom row stays
        // 26 px above the panel's lower edge.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jLabel1)
                    .add(mdfRepFileField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(rtsmUrlTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel7)
                    .add(rmUrlTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jLabel8)
                    .add(hammerUrlTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jLabel3)
                    .add(repUrlTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(enableUPNPCheckBox)
                    .add(vncPortSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel5)
                    .add(demoModeCheckBox))
                .add(26, 26, 26))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void demoModeCheckBoxStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_demoModeCheckBoxStateChanged
        checkDemoMode();
    }//GEN-LAST:event_demoModeCheckBoxStateChanged
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private final javax.swing.JCheckBox enableUPNPCheckBox = new javax.swing.JCheckBox();
    private final javax.swing.JTextField hammerUrlTextField = new javax.swing.JTextField();
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private final de.xplib.xdbm.ui.widgets.JFileField mdfRepFileField = new de.xplib.xdbm.ui.widgets.JFileField();
    private javax.swing.JTextField repUrlTextField;
    private final javax.swing.JTextField rmUrlTextField = new javax.swing.JTextField();
    private final javax.swing.JTextField rtsmUrlTextField = new javax.swing.JTextField();
    private javax.swing.JSpinner vncPortSpinner;
    // End of variables declaration//GEN-END:variables

    public File getPathToMDF() {
        // The text is not checked, so the returned File may name a path that does not exist.
        return new File(mdfRepFileField.getText());
    }

    public void setPathToMDF(File pathToMDF) {
        // The old value is read before the widget changes so the event carries the previous
        // setting.
        File oldValue = getPathToMDF();
        // Stores the absolute form, so a relative argument such as new File("mdf") reads back as a
        // path under the working directory. A null argument throws NullPointerException.
        mdfRepFileField.setText(pathToMDF.getAbsolutePath());
        // Component.firePropertyChange sends nothing when the old and new values are equal and
        // non-null.
        firePropertyChange("pathToMDF", oldValue, pathToMDF);
    }

    /**
     * Returns null when the text does not parse, after logging at SEVERE, so callers must check
     * for null. The Hammer, RM and repository getters follow the same pattern.
     */
    public URI getRtsmURI() {
        URI res = null;
        try {
            String value = rtsmUrlTextField.getText();
            res = new URI(value);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return res;
    }

    public void setRtsmURI(URI serviceURI) {
        // Can be null if the field currently holds text that does not parse.
        URI oldValue = getRtsmURI();
        // toASCIIString percent-encodes non-ASCII characters, so a path "/é" appears in the field
        // as "/%C3%A9".
        rtsmUrlTextField.setText(serviceURI.toASCIIString());
        // The event is named "serviceURI", so listeners for the RTSM setting must register under
        // that name.
        firePropertyChange("serviceURI", oldValue, serviceURI);
    }

    public int getVncPort() {
        // The cast relies on the default SpinnerNumberModel that initComponents gives the spinner.
        SpinnerNumberModel sm = (SpinnerNumberModel) vncPortSpinner.getModel();
        return sm.getNumber().intValue();
    }

    public void setVncPort(int port) {
        int oldValue = getVncPort();
        // The int is autoboxed to Integer, and the unbounded model accepts any value.
        vncPortSpinner.setValue(port);
        // The int overload fires only when the values differ, so calling setVncPort(5900) twice
        // sends one event.
        firePropertyChange("vncPort", oldValue, port);
    }

    public boolean isDemoMode() {
        return demoModeCheckBox.isSelected();
    }

    public void setDemoMode(boolean demoMode) {
        boolean oldValue = isDemoMode();
        // setSelected triggers the check box listener, so the fields are enabled or disabled
        // before the property event goes out.
        demoModeCheckBox.setSelected(demoMode);
        firePropertyChange("demoMode", oldValue, demoMode);
    }

    public boolean isUseUpnp() {
        return enableUPNPCheckBox.isSelected();
    }

    public void setUseUPNP(boolean useUPNP) {
        boolean oldValue = isUseUpnp();
        enableUPNPCheckBox.setSelected(useUPNP);
        // The event is named "useUPNP", which does not match the getter's spelling isUseUpnp.
        firePropertyChange("useUPNP", oldValue, useUPNP);
    }

    public URI getHammerURI() {
        URI res = null;
        try {
            String value = hammerUrlTextField.getText();
            res = new URI(value);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return res;
    }

    public void setHammerURI(URI serviceHammerURI) {
        // Can be null if the Hammer field holds text that does not parse.
        URI oldValue = getHammerURI();
        hammerUrlTextField.setText(serviceHammerURI.toASCIIString());
        // Listeners receive this change under the name "hammerURI".
        firePropertyChange("hammerURI", oldValue, serviceHammerURI);
    }

    public URI getRmURI() {
        URI res = null;
        try {
            String value = rmUrlTextField.getText();
            res = new URI(value);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return res;
    }

    public void setRmURI(URI serviceURI) {
        // Can be null if the RM field holds text that does not parse.
        URI oldValue = getRmURI();
        rmUrlTextField.setText(serviceURI.toASCIIString());
        // This setter fires "rmURI", although its parameter is named like the RTSM setter's.
        firePropertyChange("rmURI", oldValue, serviceURI);
    }

    public URI getRepURI() {
        URI res = null;
        try {
            String value = repUrlTextField.getText();
            res = new URI(value);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return res;
    }

    public void setRepURI(URI repURI) {
        // Can be null if the repository field holds text that does not parse.
        URI oldValue = getRepURI();
        repUrlTextField.setText(repURI.toASCIIString());
        // As in the other URI setters, toASCIIString is stored, so what the field shows can differ
        // from repURI.toString().
        firePropertyChange("repURI", oldValue, repURI);
    }
}
