/*
 * Main launcher window that edits the project's source file list and drives building and running.
 * The list mirrors RalreDexProject.ralreDexProject: every edit changes the project, sets
 * forceNextBuild and calls updateSourceFiles() to repaint the list. Build and Run both go through
 * buildAndLaunch(), which saves the project and starts a worker thread that builds and optionally
 * runs it. It also starts a second thread that copies the growing shared log into the text area
 * until shortly after the worker ends. The UI is disabled during a run and re-enabled from the
 * worker's done() on the event thread.
 */
package ralredex.launcher.gui;

import arcommon.ApplicationUtil;
import arcommon.FileUtil;
import arcommon.MyThread;
import arcommon.Util;
import arcommon.ui.component.CreateUpdateDeleteButtonBarJComponent;
import arcommon.ui.component.MyJList;
import arcommon.ui.component.MyJTextArea;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractSettingsJFrame;

import ralredex.RalreDexConstants;
import ralredex.data.RalreDexProject;
import ralredex.util.RalreDexUtil;
import ralredex.util.BuildUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The {@link RalreDexLauncherFrame} class is a the main frame for the Arduino Emulator launcher. 
 */
public class RalreDexLauncherFrame extends AbstractSettingsJFrame
{
	private static final long serialVersionUID = 4275892906173644879L;
	private MyJList sourceFilesMyJList;
	private JButton addDirectoryButton;
	private CreateUpdateDeleteButtonBarJComponent createModifyDeleteButtonBarJComponent;
	private MyJTextArea logMyJTextArea;
	private JButton newButton;
	private JButton loadButton;
	/**
	 * Set whenever the source list changes, so the next Run rebuilds; cleared only after a fully
	 * successful run.
	 */
	private boolean forceNextBuild;
	private JButton buildButton;
	private JButton runButton;
	private JButton editFileButton;

	/**
	 * Creates a new {@link RalreDexLauncherFrame} object.
	 */
	public RalreDexLauncherFrame()
	{
		super(RalreDexLauncherMain.APPLICATION_NAME);

		getContentPane().setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout());

		sourceFilesMyJList = new MyJList();
		panel.add(sourceFilesMyJList, BorderLayout.CENTER);
		// These listeners keep the edit button in step with the selection, including after the
		// model is refilled.
		sourceFilesMyJList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateListEnabled();
			}
		});
		sourceFilesMyJList.getModel().addListDataListener(new ListDataListener()
		{
			public void intervalAdded(ListDataEvent e)
			{
				updateListEnabled();
			}

			public void intervalRemoved(ListDataEvent e)
			{
				updateListEnabled();
			}

			public void contentsChanged(ListDataEvent e)
			{
				updateListEnabled();
			}
		});

		createModifyDeleteButtonBarJComponent = new CreateUpdateDeleteButtonBarJComponent("Add...", "Change...",
				"Remove")
		{
			private static final long serialVersionUID = 6123263538282136853L;

			// Returns null when the dialog is cancelled; otherwise remembers the path as the last
			// source file for the next dialog.
			private String selectSourceFile(String initPath)
			{
				String path = GUIUtil.selectAFile(initPath, true, "Select source file");

				if (path == null)
				{
					return null;
				}

				RalreDexProject.ralreDexProject.setLastSourceFileName(path);
				return path;
				
			}

			@Override
			public void createPressed()
			{
				String initPath = RalreDexProject.ralreDexProject.getLastSourceFileName();

				if (initPath != null)
				{
					// Walks up to a parent that still exists, so a deleted file still gives the
					// dialog a usable start folder.
					initPath = FileUtil.findExistingParent(initPath);
				}

				if (initPath == null)
				{
					// Fallback when nothing usable is remembered: the user home directory with the
					// source file filter appended.
					initPath = ApplicationUtil.USER_HOME + RalreDexConstants.SOURCE_FILE_FILTER;
				}

				String path = selectSourceFile(initPath);

				if (path == null)
				{
					return;
				}

				// Duplicates are refused so each path appears in the project only once.
				if (RalreDexProject.ralreDexProject.getSourceFiles().contains(path))
				{
					GUIUtil.showErrorMessage("The selected file can't be added because it is already in the list");
					return;
				}

				forceNextBuild = true;
				RalreDexProject.ralreDexProject.addSourceFile(path);
				updateSourceFiles();
			}

			@Override
			public void updatePressed()
			{
				String path = selectSourceFile(sourceFilesMyJList.getSelectedValue());

				if (path == null)
				{
					return;
				}

				// Any path already in the list is refused, including the path currently selected.
				if (RalreDexProject.ralreDexProject.getSourceFiles().contains(path))
				{
					GUIUtil.showErrorMessage(
							"The selected file can't be change to the new file because the new file is already in the list");
					return;
				}

				forceNextBuild = true;
				int curIndex = sourceFilesMyJList.getSelectedIndex();
				// Replaces the entry in place at the selected index, which keeps its position in
				// the list.
				RalreDexProject.ralreDexProject.setSourceFile(curIndex, path);
				updateSourceFiles();
			}

			@Override
			public void deletePressed()
			{
				String file = sourceFilesMyJList.getSelectedValue();

				forceNextBuild = true;
				RalreDexProject.ralreDexProject.removeSourceFile(file);
				updateSourceFiles();
			}
		};
		panel.add(createModifyDeleteButtonBarJComponent, BorderLayout.SOUTH);

		createModifyDeleteButtonBarJComponent.connectJList(sourceFilesMyJList);

		addDirectoryButton = new JButton("Add directory...");
		// Index 0 puts this button before the add, change and remove buttons.
		createModifyDeleteButtonBarJComponent.add(addDirectoryButton, 0);
		addDirectoryButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addDirectory();
			}
		});

		editFileButton = new JButton("Edit file...");
		createModifyDeleteButtonBarJComponent.add(editFileButton);
		editFileButton.setEnabled(false);
		editFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Util.openFile(sourceFilesMyJList.getSelectedValue());
			}
		});

		JPanel panelSouth = new JPanel();
		getContentPane().add(panelSouth, BorderLayout.SOUTH);
		panelSouth.setLayout(new BorderLayout());
		logMyJTextArea = new MyJTextArea();
		panelSouth.add(logMyJTextArea, BorderLayout.CENTER);
		// Hidden until the first build or run makes it visible.
		logMyJTextArea.setVisible(false);
		logMyJTextArea.setEditable(false);
		logMyJTextArea.setEnabled(false);
		logMyJTextArea.setPreferredSize(new Dimension(400, 300));

		JPanel buttonpanel = new JPanel();
		panelSouth.add(buttonpanel, BorderLayout.SOUTH);
		newButton = new JButton("New project...");
		buttonpanel.add(newButton);
		newButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// The current project is saved before it is replaced.
				RalreDexProject.save();

				// The last source file and folder are carried over so the new project's dialogs
				// open where the user last worked.
				String lastSourceFileName = RalreDexProject.ralreDexProject
						.getLastSourceFileName();
				String lastSourcePath = RalreDexProject.ralreDexProject
						.getLastSourcePath();

				if (RalreDexProject.createNew(RalreDexProject.projectFileName) == true)
				{
					updateSourceFiles();

					RalreDexProject.ralreDexProject.setLastSourceFileName(lastSourceFileName);
					RalreDexProject.ralreDexProject.setLastSourcePath(lastSourcePath);

					// Select and then clear the selection
					sourceFilesMyJList.setSelectedIndex(0);
					sourceFilesMyJList.setSelectedIndex(-1);
				}
			}
		});

		loadButton = new JButton("Load project...");
		buttonpanel.add(loadButton);
		loadButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				RalreDexProject.save();

				if (RalreDexProject.loadSelected(RalreDexProject.projectFileName))
				{
					updateSourceFiles();

					// Select and then clear the selection
					sourceFilesMyJList.setSelectedIndex(0);
					sourceFilesMyJList.setSelectedIndex(-1);
				}
			}
		});

		buildButton = new JButton("Build...");
		buttonpanel.add(buildButton);
		buildButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				eventBuildActionPerformed(e);
			}
		});

		runButton = new JButton("Run...");
		buttonpanel.add(runButton);
		runButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				eventRunActionPerformed(e);
			}
		});
		
		// Enter in the window triggers Run.
		getRootPane().setDefaultButton(runButton);

		updateSourceFiles();
		// Runs once at start-up, so missing files are reported as soon as the window opens.
		checkForMissingSourceFiles();

		setPreferredSize(new Dimension(700, 700));
	}

	/**
	 * Start folder preference: last added folder, then the last source file, reduced to an
	 * existing parent, then the user home. Every file in the chosen folder matching the source
	 * filter or "*.ino" is added unless already listed. forceNextBuild is set only if at least one
	 * file was actually added.
	 */
	private void addDirectory()
	{
		String initPath = RalreDexProject.ralreDexProject.getLastSourcePath();
		
		if (initPath == null)
		{
			initPath = RalreDexProject.ralreDexProject.getLastSourceFileName();
		}

		if (initPath != null)
		{
			initPath = FileUtil.findExistingParent(initPath);
		}
		
		if (initPath == null)
		{
			initPath = ApplicationUtil.USER_HOME;
		}

		String dir = GUIUtil.selectADirectory(initPath, true, "Select a direcory to add");

		if (dir == null)
		{
			return;
		}

		RalreDexProject.ralreDexProject.setLastSourcePath(dir);

		List<String> filesInDir = FileUtil.findAllFilesInDirectory(dir + RalreDexConstants.SOURCE_FILE_FILTER, false);
		filesInDir.addAll(FileUtil.findAllFilesInDirectory(dir + "*.ino", false));

		for (String file : filesInDir)
		{
			if (RalreDexProject.ralreDexProject.getSourceFiles().contains(file))
			{
				continue;
			}

			forceNextBuild = true;
			RalreDexProject.ralreDexProject.addSourceFile(file);
		}

		updateSourceFiles();
	}

	@SuppressWarnings("unused")
	private void eventBuildActionPerformed(java.awt.event.ActionEvent e)
	{
		// Build always forces a rebuild and never launches.
		buildAndLaunch(false, true);
	}

	@SuppressWarnings("unused")
	private void eventRunActionPerformed(java.awt.event.ActionEvent e)
	{
		// Run launches, and rebuilds by force only if the source list changed since the last
		// successful run.
		buildAndLaunch(true, forceNextBuild);
	}

	/**
	 * Missing files are checked first because that check can empty the list, and an empty list
	 * stops here with an error. The UI is disabled and the project saved on the event thread
	 * before the worker starts. Example: Run with launch true and forceBuild false after a config
	 * change: printConfiguration returns true, createLibrary gets true, the emulator runs, and an
	 * exit with the restart code loops back to createLibrary.
	 */
	private void buildAndLaunch(final boolean launch, final boolean forceBuild)
	{
		checkForMissingSourceFiles();

		if (RalreDexProject.ralreDexProject.getSourceFiles().size() == 0)
		{
			GUIUtil.showErrorMessage("No source files");
			return;
		}

		updateEnabled(false);
		runButton.setText("Starting...");
		logMyJTextArea.setText("");
		logMyJTextArea.setVisible(true);
		logMyJTextArea.setEnabled(true);

		RalreDexProject.save();

		final StringBuilder log = new StringBuilder();
		final MyThread myThread;

		myThread = new MyThread("Launcher thread")
		{
			@Override
			public void run()
			{
				try
				{
					setState("Printing configuration...");

					boolean build = false;

					// A true result from printing the configuration also forces the library build,
					// even when forceBuild is false.
					if (BuildUtil.printConfiguration(log))
					{
						build = true;
					}

					boolean ok = true;

					// Build and launch repeat for as long as the emulator exits with the restart exit code.
					while (ok)
					{
						setState("Creating library...");
						ok = BuildUtil.createLibrary((forceBuild || build), log);

						// Stops after the build when it failed or when only a build was asked for.
						if ((ok == false) || (launch == false))
						{
							break;
						}

						setState("Running...");
						ok = BuildUtil.launch(log);

						// Any exit code other than the restart code ends the loop and keeps
						// launch's result in ok.
						if (RalreDexUtil.lastExitCode != RalreDexConstants.RESTART_EXIT_CODE)
						{
							break;
						}

						ok = true; // The restart exit code is a reset, run again
						RalreDexUtil.addToLog(log, "Reset pressed => Restart");
						RalreDexUtil.addToLog(log, "");
					}

					// Only a successful run clears the forced rebuild; a failure keeps it for the
					// next attempt.
					if (ok)
					{
						forceNextBuild = false;
					}
					else
					{
						// The dialog is posted to the event thread because this code runs on the
						// worker thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								GUIUtil.showErrorMessage("Run failed. See log for details.");
							}
						});
					}
				}
				finally
				{
					// In finally, so the UI is restored even if a build step throws.
					done();
				}
			}

			// Posts re-enabling before the label reset, so both run on the event thread in that
			// order; then the project is reloaded on the worker thread.
			private void done()
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						updateEnabled(true);
					}
				});

				setState("Run...");
				RalreDexProject.load();
			}

			private void setState(final String msg)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						runButton.setText(msg);
					}
				});
			}
		};

		myThread.start();

		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Create and start a thread that updates the text in the log
		// text area every 100 ms
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		MyThread myUpdateThread = new MyThread("Log thread")
		{
			// Length of the log already copied into the text area; advanced only inside the posted
			// runnable.
			private int lastLength = 0;
			private int count = 0;

			@Override
			protected void doLoop()
			{
				Util.sleep(100);

				// After the worker dies, this thread keeps polling seven more ticks, about 700 ms,
				// so late log text is still picked up.
				if (!myThread.isAlive())
				{
					count++;

					if (count > 6)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								// Remove leading/trailing whitespace
								String logMessages = logMyJTextArea.getText().trim();
								logMyJTextArea.setText(logMessages);
							}
						});

						// Stops the loop, but the length check below still runs once more in this
						// tick.
						requestToStop();
					}
				}

				// Several runnables may be queued before lastLength advances, but each copies only
				// what is new when it runs, so no text is appended twice.
				if (lastLength != log.length())
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							String newLog;
							// The worker appends to the log under the same lock (RalreDexUtil.addToLog).
							synchronized (log)
							{
								newLog = log.substring(lastLength);
								lastLength = log.length();
							}

							String logMessages = logMyJTextArea.getText();
							logMyJTextArea.setText(logMessages + newLog);
						}
					});
				}
			}
		};

		myUpdateThread.start();
	}

	private void updateListEnabled()
	{
		// getSelectedIndex() returns -1 when nothing is selected.
		boolean selected = sourceFilesMyJList.getSelectedIndex() != -1;
		editFileButton.setEnabled(selected);
	}

	/**
	 * If <CODE>enabled</CODE> all elements is enabled in this frame. Else all
	 * elements is disabled.
	 * 
	 * @param enabled
	 */
	private void updateEnabled(boolean enabled)
	{
		sourceFilesMyJList.setEnabled(enabled);
		addDirectoryButton.setEnabled(enabled);
		createModifyDeleteButtonBarJComponent.setEnabled(enabled);
		
		// On enable, the edit button follows the selection instead of being turned on blindly.
		if (enabled)
		{
			updateListEnabled();
		}
		else
		{
			editFileButton.setEnabled(enabled);
		}

		newButton.setEnabled(enabled);
		loadButton.setEnabled(enabled);
		buildButton.setEnabled(enabled);
		runButton.setEnabled(enabled);
	}

	/**
	 * Rebuilds the list from the project, keeping the previous selection index, and enables Build
	 * and Run only when at least one file exists. A null project list is first replaced with an
	 * empty one, so later calls can rely on a non-null list. The window title shows the project
	 * file name.
	 */
	private void updateSourceFiles()
	{
		if (RalreDexProject.ralreDexProject.getSourceFiles() == null)
		{
			RalreDexProject.ralreDexProject.setSourceFiles(new ArrayList<String>());
		}

		int curIndex = sourceFilesMyJList.getSelectedIndex();
		sourceFilesMyJList.removeAll();

		for (String file : RalreDexProject.ralreDexProject.getSourceFiles())
		{
			sourceFilesMyJList.add(file);
		}

		sourceFilesMyJList.setSelectedIndex(curIndex);
		buildButton.setEnabled(RalreDexProject.ralreDexProject.getSourceFiles().size() > 0);
		runButton.setEnabled(RalreDexProject.ralreDexProject.getSourceFiles().size() > 0);

		setTitle(RalreDexLauncherMain.APPLICATION_NAME + " (" + RalreDexProject.projectFileName + ")");
	}

	private void checkForMissingSourceFiles()
	{
		boolean relist = false;
		GUIUtil.YesNoDialogAnswer answer = null;
		boolean keepOn = true;

		// Iterates a copy because removeSourceFile changes the project's own list during the loop.
		List<String> cloneSourceFiles = new ArrayList<String>(
				RalreDexProject.ralreDexProject.getSourceFiles());

		Iterator<String> it = cloneSourceFiles.iterator();

		while (it.hasNext() && keepOn)
		{
			String file = it.next();

			if (FileUtil.exists(file) == false)
			{
				// A null answer means the user is asked about this file; YES keeps its answer, so
				// later missing files are removed without asking.
				if (answer == null)
				{
					answer = GUIUtil.showYesNoCancelDialog(
							"The source file \"" + file + "\" is missing, and it will be removed. Should all missing source files be removed?");
				}

				switch (answer)
				{
				case YES:
					relist = true;
					RalreDexProject.ralreDexProject.removeSourceFile(file);
					break;

				case NO:
					relist = true;
					RalreDexProject.ralreDexProject.removeSourceFile(file);
					// NO removes only this file and resets the answer, so the next missing file
					// prompts again. Example: three missing files answered NO, then YES: the first
					// is removed, the second prompts, then the second and third are removed.
					answer = null;
					break;

				case CANCEL:
					// Cancel stops the scan; files already removed stay removed and the rest stay
					// listed.
					keepOn = false;
				}
			}
		}

		if (relist)
		{
			// Any removal forces the next Run to rebuild and refreshes the list.
			forceNextBuild = true;
			updateSourceFiles();
		}
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Closing the window saves the launcher settings and the project.
		RalreDexLauncherMain.shutdown();
	}
}
