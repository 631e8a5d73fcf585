package lish.tango;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

/**
 * What the Tango client needs to connect: the server's url, the tenant and the user. Shown as QR
 * code in the user table.
 */
public class TangoServer {
	/**
	 * Key instance whose fields name the properties, as TangoServer.$.url, for forms and queries.
	 */
	public static final TangoServer $ = Keys.of(TangoServer.class);

	@Size(255)
	public String url;

	/**
	 * The id of the tenant
	 */
	public Integer id;

	@Size(255)
	public String tenantName;

	@Size(255)
	public String user;
}
