/*
 * Checks and applies the integer typed into an anchor's edit field. verify parses the text as an
 * Integer and accepts it only when it lies within the slider source's range, both ends included.
 * shouldYieldFocus runs verify and shows an error dialog on failure; under Swing's InputVerifier
 * contract, returning false keeps focus in the field. actionPerformed, on Enter, reuses that
 * check, then moves the anchor, closes and clears the editor dialog, refreshes the slider, and
 * fires the model and anchor notifications in that order.
 */
package com.telvizo.labs.enviz.ui.sliders;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

import com.telvizo.labs.enviz.utils.MessageDialogs;

class RangeInputVerifier extends InputVerifier implements ActionListener {

    /**
     * The anchor whose position is replaced when valid text is entered.
     */
    private ColorAnchor anchor;
    final RangeSlider owner;
    /**
     * Constructor
     * @param instance the slider that owns the anchor
     * @param _anchor the anchor being edited
     */
    RangeInputVerifier(final RangeSlider instance, final ColorAnchor _anchor) {
        this.owner = instance;
        this.anchor = _anchor;
    }

    @Override
    public final boolean verify(final JComponent input) {
        // The cast assumes the verifier is installed on a JFormattedTextField; any other component
        // throws ClassCastException.
        final String s = ((JFormattedTextField) input).getText();
        Integer i = null;
        try {
            // Text such as "", "3.5" or "1e3" throws here, so only plain integers pass.
            i = Integer.valueOf(s);
        }
        catch (NumberFormatException numberFormatException) {
            return false;
        }
        // The int is compared against double bounds. For a range of 0..100, "100" passes, while
        // "101" and "-1" fail.
        final ValueRange valueRange = RangeSlider.modelOf(owner).getSource().getRange();
        return i.intValue() >= valueRange.getMin() &&
            i.intValue() <= valueRange.getMax();
    }

    /**
     * Response to hitting Enter in an edit text box. 
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        final JFormattedTextField source = (JFormattedTextField) e.getSource();
        if (shouldYieldFocus(source)) {
            // Parsing again cannot fail here, because shouldYieldFocus has just verified the same
            // text. The position is set in data units, not normalized ones.
            this.anchor.setPosition(Integer.valueOf(source.getText()).intValue());
            // The dialog is disposed before its reference is cleared, so later lookups see that no
            // editor is open.
            RangeSlider.getEditorDialog(owner).dispose();
            RangeSlider.setEditorDialog(owner, null);
            // The repaint comes before the notifications, so listeners react to a slider that
            // already shows the new position.
            owner.refreshView();
            // Adjusting ends only after the new position has been applied; then the anchor's
            // listeners are told of the move, as at the end of a drag.
            RangeSlider.modelOf(owner).fireChanged(false);
            this.anchor.fireChanged();
        } //end if
    }

    @Override
    public final boolean shouldYieldFocus(final JComponent input) {
        final boolean verified = verify(input);
        if (!verified) {
            showRangeError((JFormattedTextField) input);
        }
        return verified;
    }

    private void showRangeError(final JFormattedTextField textField) {
        final String number = textField.getText();
        // The beep sounds for both kinds of failure before the message appears.
        Toolkit.getDefaultToolkit().beep();
        final ValueRange valueRange = RangeSlider.modelOf(owner).getSource().getRange();
        final String strTempShowBounds = "in the slider range " 
            + RangeSlider.labelValueOf(owner,
                    valueRange.getMin()) +
            " <= value <= " + RangeSlider.labelValueOf(owner,
                    valueRange.getMax());
        // The text is parsed again only to choose the message: "500" in a 0..100 range reports an
        // out-of-range value, while "abc" also says it is not an integer. Both bounds are
        // formatted by labelValueOf.
        try {
            Integer.valueOf(number);
            MessageDialogs.showInfoIn(RangeSlider.getEditorDialog(owner), "This value '" + number + "' is not " + strTempShowBounds);
        }
        catch (NumberFormatException cnfe) {
            MessageDialogs.showInfoIn(RangeSlider.getEditorDialog(owner), "This value '" + number + "' is not an integer " + strTempShowBounds);
        }
    }
}
