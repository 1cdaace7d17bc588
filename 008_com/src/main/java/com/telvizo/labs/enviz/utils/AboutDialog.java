package com.telvizo.labs.enviz.utils;

import com.telvizo.labs.enviz.ENViz;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog implements ActionListener 
{
	private static final long serialVersionUID = -227638651581961970L;
	
	//used to configure this panel
    protected JPanel contentPanel = new JPanel();
    private String title;
   
    private String version;
    private String copyrightText;
    private boolean confidential;
    
    private String company = "Northwind Scientific"; 
    
    //initialized with the field declarations
    protected JButton okButton = new JButton();
    private JLabel companyLabel = new JLabel();
    private JLabel copyrightTextLabel = new JLabel();
    private JLabel confidentialLabel = new JLabel();
    private JLabel titleLabel = new JLabel();
    private JLabel copyrightLabel = new JLabel();
    
    //image and graphics
    protected JLabel imageLabel = new JLabel();
    protected String imagePath = "splash.jpg";  

  //Constructor
    protected AboutDialog(
            Frame parent, 
            String imageToUse,
            String productNameToUse, 
            String productVersion,
            String nameOfCustomer, 
            boolean confidential) 
    {
        super(parent);
        this.version = productVersion;
        // The title is the product name and the version joined by one space, so "Viewer" and
        // "beta" give "Viewer beta".
        this.title = productNameToUse + " " + this.version;
        this.confidential = confidential;
        this.imagePath = imageToUse;
        this.copyrightText = "Copyright " + nameOfCustomer;
        // Turns on window-event delivery so that processWindowEvent receives the closing event
        // even though no WindowListener is registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try 
        {
            buildLayout();
        }
        catch(Exception exception) 
        {
            // A failure while building the layout is printed and the dialog is still packed, so it
            // can appear with only some of its components.
            exception.printStackTrace();
        }
        // Sizes the dialog from the content panel's preferred size of 515 by 450, which
        // buildLayout sets.
        pack();
    }
    
    public static final void show(
            Frame parent,
            String imageToUse,
            String productNameToUse, 
            String productVersion,
            String nameOfCustomer,
            boolean confidential)
    {
        //show window...
        final AboutDialog dialog = new AboutDialog(parent, imageToUse, productNameToUse, 
                productVersion, nameOfCustomer, confidential);
        // Modality has to be set before setVisible so that setVisible blocks the caller until the
        // dialog is disposed; the dialog is centred after it has been packed, so centring uses its
        // final size.
        dialog.setModal(true);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);
    }
    
    @Override final
    public void actionPerformed(ActionEvent evt)
    {
        // Only the OK button registers this listener, so events from any other source are ignored.
        if (evt.getSource() == okButton) 
        {
            close();
        } 
    }
    
    @Override
    /** Overridden so the dialog is disposed when the window is closing. */
    protected final void processWindowEvent(WindowEvent evt) 
    {
        if (evt.getID() == WindowEvent.WINDOW_CLOSING) 
        {
            close();
        }
        // The superclass call still runs after disposal, so normal window-event handling and
        // registered listeners still see the event.
        super.processWindowEvent(evt);
    }
    
    private void close() 
    {
        dispose();
    }
    
    private void buildLayout() 
    {
        setTitle("About");
        setResizable(false);
        
        // With no layout manager, each child appears only where its setBounds places it, so every
        // component added below needs explicit bounds.
        contentPanel.setLayout(null);
        
        okButton.setText("Ok");
        okButton.setBounds(new Rectangle(214, 413, 75, 23));
        okButton.addActionListener(this);
        
        // configure the company label
        companyLabel.setFont(new java.awt.Font("Dialog", 0, 14));
        companyLabel.setText(company);
        companyLabel.setBounds(new Rectangle(13, 70, 328, 40));
        copyrightTextLabel.setText(copyrightText);
        
        // The banner is configured only when the flag is set, and it is added to the panel only in
        // that case as well.
        if (confidential) 
        {
            confidentialLabel.setFont(new java.awt.Font("Dialog", 1, 30));
            confidentialLabel.setForeground(new Color(192, 0, 0));
            confidentialLabel.setHorizontalAlignment(SwingConstants.CENTER);
            confidentialLabel.setText("NORTHWIND CONFIDENTIAL");
            confidentialLabel.setBounds(new Rectangle(16, 183, 482, 54));
        }
        
        // configure the title label...
        titleLabel.setFont(new java.awt.Font("Dialog", 1, 30));
        titleLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        titleLabel.setText(title);
        titleLabel.setBounds(new Rectangle(12, 12, 476, 40));
        copyrightLabel.setBounds(new Rectangle(13, 50, 179, 40));
        copyrightLabel.setText(copyrightText);
        copyrightLabel.setFont(new java.awt.Font("Dialog", 0, 14));
        // The image label covers nearly the whole 515 by 450 panel. It is added last, so Swing
        // paints it behind the text.
        imageLabel.setBounds(new Rectangle(5, 5, 508, 440));
        
        // now add components to the configured content panel
        contentPanel.setMinimumSize(new Dimension(515, 450));
        contentPanel.setPreferredSize(new Dimension(515, 450));
        contentPanel.add(titleLabel, null);
        contentPanel.add(okButton, null);
        
        if (confidential) 
            contentPanel.add(confidentialLabel, null);
        
        contentPanel.add(copyrightLabel, null);
        contentPanel.add(companyLabel, null);
        
        try 
        {
           // The image is first looked up as a classpath resource relative to the ENViz class. If
           // that throws, the same path is tried as a file path, and if that also throws, the
           // dialog has no image.
           this.imageLabel.setIcon(new ImageIcon(ENViz.class.getResource(imagePath)));
           contentPanel.add(imageLabel, null);
        } 
        catch(Exception exception) 
        {
            try
            {
                this.imageLabel.setIcon(new ImageIcon(imagePath));
                contentPanel.add(imageLabel, null);
            }
            catch (Exception whatever)
            {
               // do nothing!!!
            }
        }
        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }
    
}
