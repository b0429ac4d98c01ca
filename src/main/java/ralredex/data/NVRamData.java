/*
 * Holds the name, visibility and value of one non-volatile memory address, along with whether the
 * simulation has read or written it. Changes to the persisted fields mark the shared project as
 * changed. The read and written flags are transient and are set without marking anything, so they
 * are false again after deserialization, and toUsedString reports them as one of four texts.
 */
package ralredex.data;

import java.io.Serializable;

public class NVRamData implements Serializable
{
	//Used to determine if the data type is the same as what we are expecting
	private static final long serialVersionUID = -8399906073213349571L;

	private boolean visible;
	private String name;
	private int value;
	/**
	 * Transient, so this starts as false after the object is loaded.
	 */
	private transient boolean hasMemoryBeenRead;
	private transient boolean hasMemoryBeenWritten;

	public NVRamData()
	{
	}

	public String toUsedString()
	{
		if (hasMemoryBeenRead == false && hasMemoryBeenWritten == false)
		{
			return "Not used";
		}
		else if (hasMemoryBeenRead == true && hasMemoryBeenWritten == true)
		{
			return "Read and written";
		}
		else if (hasMemoryBeenRead == true)
		{
			return "Read only";
		}
		return "Written only";
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		if (this.visible == visible)
		{
			return;
		}
		this.visible = visible;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public String getName(int index)
	{
		// An index of -1 returns the raw stored name, which may be null; any other index builds a
		// display label.
		if (index == -1)
		{
			return name;
		}
		if (name == null || name.trim().length() == 0)
		{
			// For example, a null or whitespace-only name at index 5 gives "Address 5", and the
			// name "Counter" gives "Counter (5)".
			return "Address " + index;
		}
		return name + " (" + index + ")";
	}

	public void setName(String name)
	{
		if (this.name == name)
		{
			return;
		}
		this.name = name;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		if (this.value == value)
		{
			return;
		}
		this.value = value;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public boolean getHasMemoryBeenRead()
	{
		return hasMemoryBeenRead;
	}

	public void setHasMemoryBeenRead(boolean hasMemoryBeenRead)
	{
		this.hasMemoryBeenRead = hasMemoryBeenRead;
	}

	public boolean getHasMemoryBeenWritten()
	{
		return hasMemoryBeenWritten;
	}

	public void setHasMemoryBeenWritten(boolean hasMemoryBeenWritten)
	{
		this.hasMemoryBeenWritten = hasMemoryBeenWritten;
	}

	public String toString()
	{
		// For example, a visible "Counter" holding 7 gives "Counter (Visible)  = 7", with two
		// spaces before the equals sign.
		return name + (visible ? " (Visible) " : "") + " = " + value;
	}
}
