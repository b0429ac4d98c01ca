/*
 * Edits one ArduinoPin through a settings dialog: the constructor keeps the pin and builds the
 * components, createCenterComponent fills each field from the pin and wires listeners, and save
 * writes every field back into that same pin object. Which controls are shown or enabled depends
 * on the pin type, the chosen view, the LCD button box and the LED box, with updateEnabled as the
 * shared rule applied after each checkbox change. Combo box indexes map to enum ordinals in both
 * directions, so item order is part of how values are stored.
 */
package ralredex.runner.gui;

import arcommon.ui.component.LabelFieldJComponent;
import arcommon.ui.component.MyJComboBox;
import arcommon.ui.component.MyJTextField;
import arcommon.ui.window.AbstractOKCancelSettingsJDialog;

import ralredex.RalreDexConstants;
import ralredex.data.ArduinoPin;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class ArduinoPinDialog extends AbstractOKCancelSettingsJDialog
{
    private static final long serialVersionUID = 5755440882298388397L;
	private ArduinoPin arduinoPin;
	private MyJTextField nameMyJTextField;
	private MyJComboBox viewMyJComboBox;
	private MyJTextField digitalLowLabelMyJTextField;
	private MyJTextField digitalHighLabelMyJTextField;
	private JCheckBox lcdButtonJCheckBox;
	private JCheckBox ledVisibleJCheckBox;
	private MyJComboBox ledColorMyJComboBox;
	private JCheckBox ledInvertedJCheckBox;

	public ArduinoPinDialog( ArduinoPin arduinoPin )
	{
		super( "Edit pin" );
		
		// The pin is kept in a field before createComponents runs, and save later writes back into
		// this same object.
		this.arduinoPin = arduinoPin;
		
		createComponents();
	}

	@Override
	protected Component createCenterComponent()
	{
        LabelFieldJComponent rightJComponent = new LabelFieldJComponent();
        
        // Pin name
        nameMyJTextField = new MyJTextField();
        rightJComponent.addLabelField( "Name", nameMyJTextField );
        nameMyJTextField.setText( arduinoPin.getName() );
        
        // View
        viewMyJComboBox = new MyJComboBox();
        // Digital pins get no View row, but the combo is still built and filled because save reads
        // its index for every pin.
        if( arduinoPin.getPinType() != RalreDexConstants.PinType.DIGITAL )
        {
        	rightJComponent.addLabelField( "View", viewMyJComboBox );
        }
        // Item order must match ViewType ordinals, because the index is set from ordinal() below
        // and turned back into a ViewType with values()[index] in save.
        viewMyJComboBox.addItem( "Analog" );
        viewMyJComboBox.addItem( "Digital and analog" );
        viewMyJComboBox.addItem( "Digital" );
        ArduinoPin.ViewType viewType = arduinoPin.getView();
        viewMyJComboBox.setSelectedIndex( viewType.ordinal() );
        // The listener is added only after the initial selection, so setting that selection cannot
        // fire the handler while the two label fields are still null.
        viewMyJComboBox.addItemListener
        ( 
	        new ItemListener()
	        {
				@Override
				public void itemStateChanged( ItemEvent ie )
				{
			    	// Index 0 is Analog, so this handler disables the labels only for that view;
			    	// it does not look at the LCD button box, which updateEnabled handles.
			    	boolean labelsEnabled = ( viewMyJComboBox.getSelectedIndex() != 0 );
			    	digitalLowLabelMyJTextField.setEnabled( labelsEnabled );
			    	digitalHighLabelMyJTextField.setEnabled( labelsEnabled );
				}
	        }
        );

        // Digital low label
        digitalLowLabelMyJTextField = new MyJTextField();
        rightJComponent.addLabelField( "Digital LOW label", digitalLowLabelMyJTextField );
        digitalLowLabelMyJTextField.setText( arduinoPin.getDigitalLowLabel() );
        // The initial state comes from the loaded view alone; the updateEnabled call at the end of
        // this method then also applies the LCD button lock.
        digitalLowLabelMyJTextField.setEnabled( viewType != ArduinoPin.ViewType.ANALOG );

        // Digital high label
        digitalHighLabelMyJTextField = new MyJTextField();
        rightJComponent.addLabelField( "Digital HIGH label", digitalHighLabelMyJTextField );
        digitalHighLabelMyJTextField.setText( arduinoPin.getDigitalHighLabel() );
        digitalHighLabelMyJTextField.setEnabled( viewType != ArduinoPin.ViewType.ANALOG );
        
        // LCD button
        lcdButtonJCheckBox = new JCheckBox( "LCD Button" );
        rightJComponent.addCheckBox( lcdButtonJCheckBox );
        lcdButtonJCheckBox.setSelected( arduinoPin.isLcdButton() );
        // The box is always added to the layout but shown only for analog input pins; save still
        // writes its state for every pin.
        lcdButtonJCheckBox.setVisible( arduinoPin.getPinType() == RalreDexConstants.PinType.ANALOG_INPUT );
        // The listener is attached after setSelected because updateEnabled also reads
        // ledVisibleJCheckBox, which does not exist yet at this point.
        lcdButtonJCheckBox.addItemListener
        ( 
	        new ItemListener()
	        {
				@Override
				public void itemStateChanged( ItemEvent ie )
				{
					updateEnabled();
				}
	        }
        );

        // LED Visible
        ledVisibleJCheckBox = new JCheckBox( "LED" );
        ledVisibleJCheckBox.setSelected( arduinoPin.isLedVisible() );
        ledVisibleJCheckBox.addItemListener
        ( 
	        new ItemListener()
	        {
				@Override
				public void itemStateChanged( ItemEvent ie )
				{
					updateEnabled();
				}
	        }
        );

        // LED Color
        ledColorMyJComboBox = new MyJComboBox();
        ledColorMyJComboBox.addItem( "Red" );
        ledColorMyJComboBox.addItem( "Green" );
        ledColorMyJComboBox.addItem( "Blue" );
        // A null LED colour falls back to index 0, Red; as with the view, item order must match
        // LedColor ordinals, since save converts the index with values()[index].
        ledColorMyJComboBox.setSelectedIndex( arduinoPin.getLedColor() != null ? arduinoPin.getLedColor().ordinal() : 0 );

        // LED Inverted
        ledInvertedJCheckBox = new JCheckBox( "Inverted" );
        ledInvertedJCheckBox.setSelected( arduinoPin.isLedInverted() );

        // The LED box heads the colour combo and the inverted box, which updateEnabled enables
        // only while the LED box is checked.
        rightJComponent.addCheckBox( ledVisibleJCheckBox, new JComponent[] { ledColorMyJComboBox, ledInvertedJCheckBox }, 1 );

        // Runs after every component exists because it touches all of them.
        updateEnabled();

        return rightJComponent;
	}
	
    private void updateEnabled()
    {
    	// getSelectedObjects() is null when a box is unchecked. A checked LCD button locks the
    	// view and the digital labels, which the Analog view (index 0) disables too.
    	viewMyJComboBox.setEnabled( lcdButtonJCheckBox.getSelectedObjects() == null );
    	digitalLowLabelMyJTextField.setEnabled( lcdButtonJCheckBox.getSelectedObjects() == null && viewMyJComboBox.getSelectedIndex() != 0 );
    	digitalHighLabelMyJTextField.setEnabled( lcdButtonJCheckBox.getSelectedObjects() == null && viewMyJComboBox.getSelectedIndex() != 0 );
    	ledColorMyJComboBox.setEnabled( ledVisibleJCheckBox.getSelectedObjects() != null );
    	ledInvertedJCheckBox.setEnabled( ledVisibleJCheckBox.getSelectedObjects() != null );
    }

	@Override
	protected void save()
	{
		// An empty name is stored as null rather than as an empty string.
		String nameString = nameMyJTextField.getText();
		if( nameString.length() > 0 )
		{
			arduinoPin.setName( nameString );
		}
		else
		{
			arduinoPin.setName( null );
		}
        
		int viewIndex = viewMyJComboBox.getSelectedIndex();
		arduinoPin.setView( ArduinoPin.ViewType.values()[ viewIndex ] );
		
        // Labels are written even while their fields are disabled, so text entered for another
        // view is kept.
        arduinoPin.setDigitalLowLabel( digitalLowLabelMyJTextField.getText() );
        arduinoPin.setDigitalHighLabel( digitalHighLabelMyJTextField.getText() );

        // Checkbox states are stored whether or not the box is visible or enabled, so a hidden LCD
        // box saves back the value it was loaded with.
        arduinoPin.setLcdButton( lcdButtonJCheckBox.getSelectedObjects() != null );
        
        arduinoPin.setLedVisible( ledVisibleJCheckBox.getSelectedObjects() != null );
        arduinoPin.setLedColor( RalreDexConstants.LedColor.values()[ ledColorMyJComboBox.getSelectedIndex() ] );
        arduinoPin.setLedInverted( ledInvertedJCheckBox.getSelectedObjects() != null );
	}
}
