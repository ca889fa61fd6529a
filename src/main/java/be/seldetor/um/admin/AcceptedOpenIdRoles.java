/*
 * Enumerates role names and returns them, in declaration order, as a string array.
 */
package be.seldetor.um.admin;

import java.util.Arrays;

public enum AcceptedOpenIdRoles
{
	ADMIN_UM_PROD,
	ADMIN_UM_ACC,
	ADMIN_UM_INT;

	public static String[] toHttpSecurityRoles()
	{
		return Arrays
			.stream(values())
			.map(AcceptedOpenIdRoles::name)
			.toArray(String[]::new);
	}
}
