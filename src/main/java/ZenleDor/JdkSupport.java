package ZenleDor;

import java.io.FileOutputStream;
import java.util.Vector;

public class JdkSupport extends WorkerBase
{
	private static boolean awtAvailable = true;

	final static String[] SUPPORTED_LEVELS = { "CLIENT", "SERVER", "INFO" };

	protected static RuntimeHelper runtimeHelper = null;

	/** The current JDK level. */
	protected static int jdkLevel = 1;

	protected static String androidRelease = "";

	protected static double androidVersion = 0;

	protected boolean enabled = true;

	protected EdiPlaceholder placeholder = null;

	protected int counter = 0;

	protected long startTime = 0;

	protected boolean active = false;

	protected int bufferSize = 1000;

	protected int level = 0;

	protected long timestamp = 0;

	protected Thread worker = null;

	private Vector pendingEvents = new Vector();

	protected boolean stopped = false;

	private boolean ready = true;

	private boolean paused = false;

	/** Whether the event queue guard is used; turned off from JDK level 7 on. */
	private boolean useGuard = true;

	private String tag = "";

	private FileOutputStream outputStream = null;

	protected MessageHandler handler = null;

	private String prefixA = "";

	private String prefixB = "";

	static
	{
		try
		{
			// Error is caught too, so a JVM that cannot load AWT leaves awtAvailable false instead
			// of failing class initialization.
			awtAvailable = Class.forName("java.awt.EventQueue") != null;
		}
		catch (Exception | Error e)
		{
			awtAvailable = false;
		}
		String javaVersion = System.getProperty("java.version", "1.1");
		if (System.getProperty("java.vm.name").equals("Dalvik"))
		{
			try
			{
				androidRelease = (String) Class.forName("android.os.Build$VERSION").getField("RELEASE").get(null);

				/** keep the leading numeric part of the release, including the first dot */
				String release = androidRelease.trim();
				// Keeps the digits and the first dot only, e.g. "7.1.2" gives 7.1 and "10" gives
				// 10. A parse failure leaves androidVersion at 0.
				int dotPos = release.indexOf(".");
				for (int i = 0; i < release.length(); i++)
				{
					if (i != dotPos && !Character.isDigit(release.charAt(i)))
					{
						release = release.substring(0, i);
						break;
					}
				}
				androidVersion = Double.parseDouble(release);
			}
			catch (Exception | Error e)
			{
			}
		}
		// Dalvik may report "0" as java.version, which maps to level 5. Other versions are
		// compared as strings against "1.2" through "1.8".
		if (javaVersion.equals("0") && System.getProperty("java.vm.name").equals("Dalvik"))
		{
			jdkLevel = 5;
		}
		else if (javaVersion.compareTo("1.2") < 0)
		{
			jdkLevel = 1;
		}
		else if (javaVersion.compareTo("1.3") < 0)
		{
			jdkLevel = 2;
		}
		else if (javaVersion.compareTo("1.4") < 0)
		{
			jdkLevel = 3;
		}
		else if (javaVersion.compareTo("1.5") < 0)
		{
			jdkLevel = 4;
		}
		else if (javaVersion.compareTo("1.6") < 0)
		{
			jdkLevel = 5;
		}
		else if (javaVersion.compareTo("1.7") < 0)
		{
			jdkLevel = 6;
		}
		else if (javaVersion.compareTo("1.8") < 0)
		{
			jdkLevel = 7;
		}
		else
		{
			// Everything from 1.7 on maps to level 7.
			jdkLevel = 7;
		}
		selectHelper(jdkLevel);
	}

	/**
	 * Gets the current JDK level of this JVM.
	 * 
	 * @return the current JDK level
	 * 
	 */

	static int getJdkLevel()
	{
		return jdkLevel;
	}

	/**
	 * Checks to see if the given JDK level can be simulated.
	 * 
	 * @param level
	 *            the JDK level to check
	 * 
	 * @return <TT>true</TT> if the given JDK level can be simulated
	 * 
	 */
	private static boolean canSimulate(int level)
	{
		// Only levels at or below the detected one pass. selectHelper is called with jdkLevel
		// itself, so the check passes there.
		boolean result = level <= jdkLevel;
		if (!result)
		{
			System.err.println("Cannot simulate JDK " + level + ". Current JDK is " + System.getProperty("java.version", "unknown")
					+ ".");
		}
		return result;
	}

	/**
	 * Sets the helper runtime object appropriate for the given JDK level.
	 * 
	 * @param level
	 *            the JDK level
	 * 
	 */
	private static void selectHelper(int level)
	{
		// Level 1 selects Jdk11Helper, levels 2 and 3 select Jdk12Helper, and level 4 and up
		// select Jdk14Helper. runtimeHelper stays null when canSimulate fails.
		if (canSimulate(level))
		{
			/** JDK 1.1 level */
			if (level < 2)
			{
				runtimeHelper = new Jdk11Helper();
			}
			/** JDK 1.2-1.3 level */
			else if (level < 4)
			{
				runtimeHelper = new Jdk12Helper();
			}
			/** JDK 1.4 level or higher */
			else
				runtimeHelper = new Jdk14Helper();
		}
	}

	/**
	 * Creates a new JDK support object.
	 * 
	 * @param protocol
	 *            passed to the base class
	 */
	JdkSupport(Object protocol)
	{
		super(protocol);

		/** initialize to prepare for instantiation */
		try
		{
			// Starts paused whenever AWT is available.
			setPaused(awtAvailable);
			
			/** the guard is not used from JDK level 7 on */
			if (getJdkLevel() >= 7)
			{
				useGuard = false;
			}
		}
		catch (CoreException x)
		{
		}
	}

	/**
	 * Sets the pause state of this object.
	 * 
	 * @param pause
	 *            <TT>true</TT> to set into the pause state, <TT>false</TT> to release from the pause state
	 */
	@Override
	public void setPaused(boolean pause) throws CoreException
	{
		synchronized (lock)
		{
			this.paused = pause;
		}
	}
}
