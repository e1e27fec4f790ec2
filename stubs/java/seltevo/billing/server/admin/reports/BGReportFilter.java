/* Stand-in of the host billing server: the parameters a report is filled with. */
package seltevo.billing.server.admin.reports;

import java.util.Map;

import ru.seltevo.bgbilling.server.util.Setup;

public class BGReportFilter
{
	private final Map<String, String> params;

	public BGReportFilter( Map<String, String> params, Setup setup )
	{
		this.params = params;
	}

	/** Passed to the report as its parameters, e.g. "mid". */
	public Map<String, String> getParams()
	{
		return params;
	}
}
