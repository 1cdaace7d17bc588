package it.oberon.eem.b;

import it.oberon.eem.AppConfig;

/**
 * What this installation asks a licence for: its identifier and customer code. The portal's
 * licence reply must name both.
 */
public final class InstallKey {

	private final String uuid = AppConfig.serviceGuid;
	private final String customerCode = AppConfig.userCode;

	public boolean matchesUuid(String value) {
		return uuid != null && uuid.equals(value);
	}

	public boolean matchesCustomerCode(String value) {
		return customerCode != null && customerCode.equals(value);
	}

	@Override
	public String toString() {
		return uuid + "_" + customerCode;
	}
}
