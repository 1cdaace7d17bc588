/*
 * Maps each mode to a stored integer id and back.
 */
package evlaria.models;

/**
 * Defines how bluetooth settings are managed for beacon detection
 */
public enum AutoBluetoothManagementMode
{
	DISABLED(0),
	NOTIFY(1),
	AUTO_MANAGE(2);



	private final int id;
	AutoBluetoothManagementMode(int id)
	{
		this.id = id;
	}

	/**
	 * Scans every mode for a matching id; an unknown id, e.g. 7, yields the default from
	 * BeaconConfig, which is DISABLED.
	 */
	public static AutoBluetoothManagementMode getById(int id)
	{
		for (AutoBluetoothManagementMode mode : values())
		{
			if (mode.id == id)
			{
				return mode;
			}
		}
		return BeaconConfig.DEFAULT_AUTO_BLUETOOTH_MANAGEMENT_MODE;
	}

	public int getId()
	{
		return id;
	}
}
