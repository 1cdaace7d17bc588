package it.oberon.eem.c;

import it.oberon.eem.AppConfig;

import java.util.UUID;

/**
 * The defaults of the eight configuration keys: set them all on a new installation
 * (resetDefaults), or only those the file lacks or leaves empty (sync, which saves the file).
 */
public final class SettingsReset {

	public void resetDefaults() {
		apply(true);
	}

	public void sync() {
		apply(false);
		AppConfig.saveConfig();
	}

	private static void apply(boolean all) {
		AppConfig.userCode = pick(all, AppConfig.userCode, "");
		AppConfig.serviceGuid = pick(all, AppConfig.serviceGuid, UUID.randomUUID().toString());
		AppConfig.configVersion = pick(all, AppConfig.configVersion, "v2");
		AppConfig.port = pick(all, AppConfig.port, "161");
		AppConfig.community = pick(all, AppConfig.community, "public");
		AppConfig.logEnabled = pick(all, AppConfig.logEnabled, "true");
		AppConfig.configStatus = pick(all, AppConfig.configStatus, "FALSE");
		AppConfig.started = pick(all, AppConfig.started, "FALSE");
	}

	private static String pick(boolean all, String current, String defaultValue) {
		return all || current == null || current.isEmpty() ? defaultValue : current;
	}
}
