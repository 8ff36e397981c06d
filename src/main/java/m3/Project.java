/*
 * Owns one configuration, created with the project and final, so hasConfig always returns true.
 */
package m3;

public class Project
{
	private final ProjectConfig config = new ProjectConfig();


	public boolean hasConfig()
	{
		return config != null;
	}

	public ProjectConfig getConfig()
	{
		return config;
	}
}
