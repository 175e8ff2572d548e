/*
 * Stand-in for de.xplib.xdbm.ui.widgets.JFileField, which no package registry serves: a text field
 * with a browse button, written from what ConfigurationPanel calls.
 */
package de.xplib.xdbm.ui.widgets;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JFileField extends JPanel {

    private final JTextField textField = new JTextField();
    private final JButton browseButton = new JButton("...");
    private int fileSelectionMode = JFileChooser.FILES_ONLY;

    public JFileField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        add(browseButton, BorderLayout.EAST);
        browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                JFileChooser chooser = new JFileChooser(textField.getText());
                chooser.setFileSelectionMode(fileSelectionMode);
                if (chooser.showOpenDialog(JFileField.this) == JFileChooser.APPROVE_OPTION) {
                    textField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
    }

    public void setFileSelectionMode(int mode) {
        fileSelectionMode = mode;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }
}
