/*
 * Keeps a single lazily loaded launcher settings object that remembers the project file name, and
 * writes it back only when something has changed. load() creates the instance through SettingsUtil
 * on first use and attaches a frame action listener that marks it changed. save() first copies the
 * current project file name in, which can set the same flag, then stores the settings and clears
 * the flag.
 */
package ralredex.launcher.data;

import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import arcommon.persistens.SettingsUtil;

import ralredex.data.RalreDexProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The {@link RalreDexLauncherSettings} class contains the settings for the
 * Arduino Emulator launcher.
 */
public class RalreDexLauncherSettings extends AbstractSettingWithFrameDialogAndTableSettings
{
	private static final long serialVersionUID = 6086204617899466257L;

	/**
	 * Shared instance; null until the first load() call, then reused by every later call.
	 */
	private static RalreDexLauncherSettings ralreDexLauncherSettings;

	private String projectFileName;

	/**
	 * Dirty flag set by frame actions and by a new project file name; transient, so Java
	 * serialization does not write it with the settings.
	 */
	private transient boolean changed;
	
	public static RalreDexLauncherSettings load()
	{
		if (ralreDexLauncherSettings == null)
		{
			// Only the first call reaches SettingsUtil; later calls return the cached object.
			ralreDexLauncherSettings = (RalreDexLauncherSettings)SettingsUtil.load();
			ralreDexLauncherSettings.addFrameActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ralreDexLauncherSettings.changed = true;
				}
			});
		}
			
		return ralreDexLauncherSettings;
	}
	
	public static void save()
	{
		// Copying the project file name here means a switch of project is saved even when no frame
		// action occurred.
		load().setProjectFileName(RalreDexProject.projectFileName);

		if (!load().changed)
		{
			return;
		}

		SettingsUtil.saveUsingTempFileIfChanged();
		// Cleared only after a save, so a skipped save leaves nothing pending.
		load().changed = false;
	}

	public String getProjectFileName()
	{
		return projectFileName;
	}

	public void setProjectFileName(String projectFileName)
	{
		// Setting the same String object again leaves the changed flag untouched.
		if (this.projectFileName == projectFileName)
		{
			return;
		}

		this.projectFileName = projectFileName;
		changed = true;
	}
}
