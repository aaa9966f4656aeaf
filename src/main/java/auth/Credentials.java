/*
 * Plain mutable holder that AuthFactory reads: scheme 2 selects basic, 3 selects NTLM.
 */
package auth;

public class Credentials {
	public int scheme;
	public String username;
	public String password;
	public String domain;

	public Credentials(int scheme, String username, String password, String domain) {
		this.scheme = scheme;
		this.username = username;
		this.password = password;
		this.domain = domain;
	}
}
