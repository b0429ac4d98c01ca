/*
 * Starts the emulator runner: init sets up the GUI application and the native interface, loads a
 * project, and brings its pin and NV RAM arrays to the sizes the native side expects, repairing
 * fields that older files lack. run then shows the frame on the Swing thread and drives the native
 * setup once and loop repeatedly, timing each call. The public static flags run, pause and step
 * steer that loop, and currentState with the timing and exception fields publish its progress.
 * shutdown saves settings and the project and exits with the restart code only when a restart was
 * requested.
 */
package ralredex.runner.gui;

import arcommon.ApplicationUtil;
import arcommon.Util;
import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;

import ralredex.RalreDexConstants;
import ralredex.RalreDexJNI;
import ralredex.InitRtc;
import ralredex.data.RalreDexProject;
import ralredex.data.RalreDexVersion;
import ralredex.data.ArduinoPin;
import ralredex.data.NVRamData;
import ralredex.runner.data.RalreDexRunnerSettings;
import ralredex.util.BuildUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class RalreDexRunnerMain
{
    public static final String APPLICATION_NAME = "Arduino Emulator Runner";
    /**
     * Only the constant suffix has '/' replaced, because the call binds to the constant and not to
     * the concatenation.
     */
    public static final String FULL_SD_CARD_MOUNTED_PATH = ApplicationUtil.USER_DATA_PATH + RalreDexConstants.SD_CARD_MOUNTED_PATH.replace( '/', File.separatorChar );
	public static final String FULL_SD_CARD_UNMOUNTED_PATH = ApplicationUtil.USER_DATA_PATH + RalreDexConstants.SD_CARD_UNMOUNTED_PATH.replace( '/', File.separatorChar );

	private static RalreDexRunnerFrame ralreDexRunnerFrame;

	/**
	 * Control flags read by the loop in run: clearing run ends it, pause holds it in the SLEEP
	 * state polling every 200 ms, and step lets one setup or loop call through before pausing
	 * again.
	 */
	public static boolean run = true;
	public static boolean pause = false;
	public static boolean step = false;

	public enum ExecutionState
	{
		INIT,
		SETUP,
		LOOP,
		SLEEP,
		TERMINATED,
		CRASHED,
	}
	/**
	 * Times are in nanoseconds from System.nanoTime, -1 means not yet measured, and the exception
	 * strings are non-null only after a crash.
	 */
	public static ExecutionState currentState;
	public static long setupTime = -1;
	public static long loopCount = 0;
	public static long loopTime = -1;
	public static long maxLoopTime = -1;
	public static String setupExceptionString;
	public static String loopExceptionString;
	
	public static void main( String[] args )
    {
		// When no project can be loaded the program returns here without ever showing the frame.
		if( !RalreDexRunnerMain.init() )
		{
			return;
		}
		
		RalreDexRunnerMain.run();
    }

	private static boolean init()
	{
		ApplicationUtil.initGuiApplication( APPLICATION_NAME, RalreDexVersion.VERSION, RalreDexVersion.BUILD, RalreDexRunnerSettings.class );

		AbstractSettingWithFrameDialogAndTableSettings.setValidTableSettingsIds( new String[] {NVRamTablePanel.TABLE_ID} );

        currentState = ExecutionState.INIT;
        RalreDexJNI.getInterface().init( FULL_SD_CARD_MOUNTED_PATH );

        // The project named by the system property is tried first; if that fails, the file name of
        // the last build is tried, and if both fail init returns false.
        boolean loadOk = RalreDexProject.load( System.getProperty( RalreDexConstants.ARDUINO_EMULATOR_PROJECT_FILE_NAME_SYSTEM_PROPERTY_NAME ), false );
		if( !loadOk )
		{
			// Load last build project file name.
			String ralreDexProjectFileName = BuildUtil.readLastBuildProjectFileName();
			if( ralreDexProjectFileName != null )
			{
				loadOk = RalreDexProject.load( ralreDexProjectFileName );
			}
		}

		if( !loadOk )
		{
			return false;
		}

		int numberOfAnalogInputPins = RalreDexJNI.getInterface().getNumberOfAnalogInputPins();
		RalreDexConstants.PinType[] pinTypes = RalreDexJNI.getInterface().getPinTypes();
		// Pins are laid out with all analog inputs first, then one entry per native pin type.
		// Example: 6 analog inputs and 14 pin types give 20 pins, and index 8 maps to pinTypes[2],
		// created as pin number 2.
		int nbOfPins = numberOfAnalogInputPins + pinTypes.length;

		// Recorded before any resizing, it is true only when the loaded project already had a pin
		// array, and it only decides whether the repairs below are printed.
		boolean fileVersion2 = RalreDexProject.ralreDexProject.getArduinoPins() != null;

		if(	( RalreDexProject.ralreDexProject.getArduinoPins() == null ) || ( RalreDexProject.ralreDexProject.getArduinoPins().length != nbOfPins ) )
		{
			// Old pins are kept by array index, new slots get default pins, and pins beyond the
			// new count are dropped; each filled slot marks the project changed so it is saved.
			ArduinoPin[] oldPins = RalreDexProject.ralreDexProject.getArduinoPins();

			RalreDexProject.ralreDexProject.setArduinoPins( new ArduinoPin[ nbOfPins ] );
			for( int i = 0; i < RalreDexProject.ralreDexProject.getArduinoPins().length; i++ )
			{
				if( ( oldPins != null ) && ( i < oldPins.length ) )
				{
					RalreDexProject.ralreDexProject.getArduinoPins()[ i ] = oldPins[ i ];
					RalreDexProject.ralreDexProject.markAsChanged();
				}
				else
				{
					if( i < numberOfAnalogInputPins )
					{
						RalreDexProject.ralreDexProject.getArduinoPins()[ i ] = new ArduinoPin( RalreDexConstants.PinType.ANALOG_INPUT, i );
						RalreDexProject.ralreDexProject.markAsChanged();
					}
					else
					{
						int j = i - numberOfAnalogInputPins;
						switch( pinTypes[ j ] )
						{
							case ANALOG_INPUT:
								// Analog inputs occupy only the first block, so the native pin
								// type list must not contain them.
								throw new RuntimeException( "Internal error" );
							case PWM:
								RalreDexProject.ralreDexProject.getArduinoPins()[ i ] = new ArduinoPin( RalreDexConstants.PinType.PWM, j );
								RalreDexProject.ralreDexProject.markAsChanged();
								break;
							case DIGITAL:
								RalreDexProject.ralreDexProject.getArduinoPins()[ i ] = new ArduinoPin( RalreDexConstants.PinType.DIGITAL, j );
								RalreDexProject.ralreDexProject.markAsChanged();
								break;
							default:
								throw new RuntimeException( "Unknown pin type " + pinTypes[ j ] );
						}
					}
				}
			}
		}

		// Fix for older project files that doesn't have view.
		for( int i = 0; i < RalreDexProject.ralreDexProject.getArduinoPins().length; i++ )
		{
			// The repairs run in order, so a pin flagged as an LCD button ends with the ANALOG
			// view even if the step before forced DIGITAL.
			ArduinoPin arduinoPin = RalreDexProject.ralreDexProject.getArduinoPins()[ i ];
			if( arduinoPin.getView() == null )
			{
				arduinoPin.setView( ArduinoPin.ViewType.ANALOG_AND_DIGITAL );

				if( fileVersion2 )
				{
					System.out.println( "Pin " + arduinoPin + " force to setView(ViewType.ANALOG_AND_DIGITAL)" );
				}
			}
			
			if( arduinoPin.getDigitalValue() == null )
			{
				arduinoPin.setDigitalValue( RalreDexConstants.DigitalValue.LOW );

				if( fileVersion2 )
				{
					System.out.println( "Pin " + arduinoPin + " force to setDigitalValue(DigitalValue.LOW)" );
				}
			}
			
			if( ( arduinoPin.getPinType() == RalreDexConstants.PinType.DIGITAL ) && ( arduinoPin.getView() != ArduinoPin.ViewType.DIGITAL ) )
			{
				arduinoPin.setView( ArduinoPin.ViewType.DIGITAL );

				if( fileVersion2 )
				{
					System.out.println( "Pin " + arduinoPin + " force to setView(ViewType.DIGITAL)" );
				}
			}

			if( arduinoPin.isLcdButton() && ( arduinoPin.getView() != ArduinoPin.ViewType.ANALOG ) )
			{
				arduinoPin.setView( ArduinoPin.ViewType.ANALOG );
				
				if( fileVersion2 )
				{
					System.out.println( "Pin " + arduinoPin + " force to setView(ViewType.ANALOG)" );
				}
			}
		}
		
		// Init nv-ram data if not already set.
		if( ( RalreDexProject.ralreDexProject.getNvRamData() == null ) || ( RalreDexProject.ralreDexProject.getNvRamData().length != RalreDexConstants.MAX_ADDRESS ) )
		{
			// NV RAM is brought to MAX_ADDRESS entries the same way, keeping old entries by index
			// and filling the rest with new NVRamData.
			NVRamData[] oldData = RalreDexProject.ralreDexProject.getNvRamData();

			RalreDexProject.ralreDexProject.setNvRamData( new NVRamData[ RalreDexConstants.MAX_ADDRESS ] );
			for( int i = 0; i < RalreDexProject.ralreDexProject.getNvRamData().length; i++ )
			{
				if( ( oldData != null ) && ( i < oldData.length ) )
				{
					RalreDexProject.ralreDexProject.getNvRamData()[ i ] = oldData[ i ];
					RalreDexProject.ralreDexProject.markAsChanged();
				}
				else
				{
					RalreDexProject.ralreDexProject.getNvRamData()[ i ] = new NVRamData();
					RalreDexProject.ralreDexProject.markAsChanged();
				}
			}
		}

		return true;
	}

	private static void run()
    {
		//
		// Start GUI
		//
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				ralreDexRunnerFrame = new RalreDexRunnerFrame();
		        ralreDexRunnerFrame.setVisible( true );
			}
		};
		try
		{
			// invokeAndWait builds the frame and calls setVisible on the Swing event thread and
			// blocks until that is done, so the frame exists before emulation starts; its checked
			// exceptions are rethrown unchecked.
			SwingUtilities.invokeAndWait( runnable );
		}
		catch( InvocationTargetException | InterruptedException e )
		{
			throw new RuntimeException( e );
		}
		
		InitRtc.initRtc();

        // A project saved as paused makes setup wait here; a step releases it, and clearing step
        // afterwards means that step runs setup alone, after which the first loop waits again.
        pause = RalreDexProject.ralreDexProject.getPause();
        while( pause && ( ! step ) && run )
        {
            currentState = ExecutionState.SLEEP;
            Util.sleep( 200 );
        }
        step = false;

        if( run )
        {
        	currentState = ExecutionState.SETUP;
        	long t1 = System.nanoTime();
			// The native call returns null on success or the exception text; a failure clears run
			// so the loop below never starts.
			setupExceptionString = RalreDexJNI.getInterface().setup();
        	setupTime = System.nanoTime() - t1;
        	if( setupExceptionString != null )
        	{
        		System.out.println( "Setup function throw exception:\n" + setupExceptionString );
        		currentState = ExecutionState.CRASHED;
        		run = false;
        	}
        }

        while( run )
        {
            while( pause && ( ! step ) && run )
            {
                currentState = ExecutionState.SLEEP;
                Util.sleep( 200 );
            }
            
            currentState = ExecutionState.LOOP;
        	long t1 = System.nanoTime();
			loopExceptionString = RalreDexJNI.getInterface().loop();
        	// Only the native loop call is timed, not the 10 ms sleep; maxLoopTime starts at -1 so
        	// the first measurement always replaces it.
        	loopTime = System.nanoTime() - t1;
        	if( RalreDexRunnerMain.maxLoopTime < RalreDexRunnerMain.loopTime )
        	{
        		RalreDexRunnerMain.maxLoopTime = RalreDexRunnerMain.loopTime;
        	}

        	if( loopExceptionString != null )
        	{
        		System.out.println( "Loop function throw exception:\n" + loopExceptionString );
        		currentState = ExecutionState.CRASHED;
        		run = false;
        		// The break skips the increment, so loopCount counts only loops that returned
        		// without an exception.
        		break;
        	}
        	
        	loopCount++;

        	Util.sleep( 10 );
        	// A step lets exactly one loop through and then re-enters pause.
        	if( step )
        	{
            	step = false;
        		pause = true;
        	}
        }
        // Reached once run is cleared or after a crash; a crash keeps the CRASHED state.
        if( currentState != ExecutionState.CRASHED )
        {
        	currentState = ExecutionState.TERMINATED;
        }
    }

	public static void shutdown()
	{
		// Settings are saved before the project, and both are saved before any restart exit.
		RalreDexRunnerSettings.save();
		RalreDexProject.save();
		
		if( RalreDexRunnerFrame.restart )
		{
			// The restart exit code is used only when a restart was requested. Otherwise shutdown
			// returns without exiting.
			System.exit( RalreDexConstants.RESTART_EXIT_CODE ); 
		}
	}

}
