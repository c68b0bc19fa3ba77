/*
 * Declares lookups that descend a hierarchy from project to experiment, plate, well, site and
 * channel; each call takes a user and password plus the keys of every level above it.
 */
package DImage.CP;

/**
 * <p>
 * Title: WS_API_Example
 * </p>
 * 
 * <p>
 * Description: WS API interface example
 * 
 * </p>
 */
public interface WS_API_Example {
	public String[] getProjects(String usr, String psw);

	public String[] getExperiments(String usr, String psw, String prj);

	public String[] getPlates(String usr, String psw, String prj, String exp);

	public String[] getWells(String usr, String psw, String prj, String exp, String plt);

	public String[] getSites(String usr, String psw, String prj, String exp, String plt, String wll);

	public String[] getChannel(String usr, String psw, String prj, String exp, String plt, String wll, String site);

	/**
	 * Only this last level returns a single String rather than an array.
	 */
	public String getImage(String usr, String psw, String prj, String exp, String plt, String wll, String site, String channel);
}
