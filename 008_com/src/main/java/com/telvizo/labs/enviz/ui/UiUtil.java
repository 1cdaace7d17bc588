package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.PathSetting;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.lsiutils.StringUtil;
import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.cytoscape.util.swing.FileChooserFilter;

public class UiUtil {
    /**
     * Convenience method to create a new Panel containing a label, the given field and a choose button
     * @param labelStr string for left-side label
     * @param toolTipForDataMenu tooltip for the field
     * @param toolTipForChooseBtn tooltip for the choose button
     * @param field text field placed in the center of the panel
     * @param listener action listener to plug into the Choose button
     * @param widestText string whose width sets the width of the label, or null
     * @return new panel containing the constructed fields
     */
    static final JPanel createLabeledField(String labelStr, String toolTipForDataMenu, String toolTipForChooseBtn,
                                     JTextField field, ActionListener listener, String widestText) {
        JLabel label = createLabel(labelStr, widestText);
        field.setToolTipText(toolTipForDataMenu);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        JButton button;
        button = new ChooseButton();
        button.setToolTipText(toolTipForChooseBtn);
        button.setMargin(new Insets(0,0,0,0));
        
        button.addActionListener(listener);
        
        panel.add(label, BorderLayout.WEST);
        panel.add(field, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
        
        return panel;
    }
    
    /**
     * Gives the label a fixed width equal to the width of widestText so labels stacked in one
     * column line up.
     */
    static final JLabel createLabel(String labelStr, String widestText) {
        JLabel label = new JLabel(labelStr);

        //fix the label width to the width of the widest text
        if (widestText != null) {
            int minLen = label.getFontMetrics(label.getFont()).stringWidth(widestText);
            label.setMinimumSize(new Dimension(minLen, label.getMinimumSize().height));
            label.setPreferredSize(new Dimension(minLen, label.getPreferredSize().height));
            label.setMaximumSize(new Dimension(minLen, label.getMaximumSize().height));
        }
        return label;
    }
    
    static final JFormattedTextField createFormattedField(PathSetting setting, boolean editable) {
        JFormattedTextField textField = new PathTextField(setting);
        configureField(textField, editable);
        return textField;
    }

    /**
     * Starts with a single space, not empty text, and uses a bold 10 point dialog font.
     */
    static final void configureField(JTextField textField, boolean editable) {
        textField.setText(" ");
        textField.setColumns(10);
        textField.setEditable(editable);
        textField.setEnabled(true);
        Font font = new Font("Dialog", Font.BOLD, 10);
        textField.setFont(font);
    }
    
    /**
     * Checks whether the specified value can be used as the path of an
     * analysis output file. A blank value is accepted.
     * 
     * @param value Path to a putative Analysis Results file
     * @param parent window popup dialogs will be centered over
     * @param mode if CHECK_TO_OVERWRITE and the file exists, then popup the standard
     *              overwrite test, asking if overwriting is ok
     * @return true if valid
     */
    static final boolean isValidOutputPath(String value, Component parent, OverwriteMode mode) {
        // A blank value counts as valid; a null value is not handled here.
        if(UiUtil.isBlank(value)) {
            return true;
        }
        value = value.trim();
        // The suffix is checked before any file system access.
        if(!FileSuffixRegistry.DEFAULT.hasValidSuffix(value, FileType.OUTPUT_FILE)) {
            return false;
        }
        File file = new File(value);
        if(mode == OverwriteMode.CHECK_TO_OVERWRITE) {
            if(file.exists()) {
                // An existing file is valid only if the user agrees to overwrite it.
                return MiscGUI.checkIfOverwriteOK("Analysis File Archive Name", value, parent);
            }
            else {
                return FileUtils.isWritable(file);
            }
        }
        return FileUtils.isWritable(file);
    }
    
    /**
     * Builds a chooser filter whose description lists the suffixes, for example "Results(a,b)".
     */
    static final FileChooserFilter createFileFilter(FileType fileType, String description) {
        List<String> suffixes = FileSuffixRegistry.DEFAULT.getSuffixes(fileType);
        String[] suffixArray = new String[suffixes.size()];
        suffixes.toArray(suffixArray);
        description = description + '(' + StringUtil.joinListToString(suffixes, ',', null) + ')';
        return new FileChooserFilter(description, suffixArray);
    }


    /**
     * @param str
     * @return true if the given string has no characters other than whitespace
     */
    public static final boolean isBlank(String str) {
        // A null argument throws because trim is called first.
        return !(StringUtil.hasChars(str.trim()));
    }
}
