/*
 * Keeps per-tool license state in three places: registration codes in a properties file named
 * "tools.reg" in the configuration location, trial terms decoded from a tool's "lic.type"
 * property, and usage figures read from "tools.stat". The registry is loaded once into a static
 * Properties cache. registerCode and clearLicense change that cache and then rewrite the whole
 * file. A code is accepted when decrypting the tool's "info" property with it gives '#'-separated
 * text whose first field, read as hex, equals a fixed constant and whose next two fields equal the
 * tool's build id and version. isExpire and getExpireWarning check cases in the same order: test
 * build, unlimited license, stored registration, then remaining trial time.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.internal.runtime.Activator;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.WorkbenchEncoding;
import org.osgi.framework.Bundle;

public class RegisterUtils 
{
	/**
	 * Filled lazily by getRegistry. Keys are "<build.id>@@<build.ver>" and values are
	 * "<registration millis>@@<code>".
	 */
	private static Properties registry;
	/**
	 * Keeps one fractional digit, so remaining days or hours are rounded, e.g. 2.46 formats as
	 * "2.5".
	 */
	private static DecimalFormat ellapseTimeFormat = new DecimalFormat("#.#");
	
	/**
	 * Synchronized so that concurrent first callers load the file only once. Every later call
	 * returns the same shared object, so changes made through it are seen by all readers.
	 */
	static synchronized Properties getRegistry()
	{
		if(registry == null)
		{
			registry = initRegistry();
		}
		return registry;
	}
	
	/**
	 * The key is the Encrypter.encodeMD5 result of the password's bytes in the workbench encoding,
	 * and the text must be Base64. Any exception from decoding or decryption propagates to the
	 * caller.
	 */
	static String decrypt(String text,String password) throws Exception
	{
		byte[] key = Encrypter.encodeMD5(password.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		byte[] cryptData = Base64.decode(text);
		byte[] outputData = Encrypter.decrypt(cryptData,key);
		String outputStr = new String(outputData,WorkbenchEncoding.getWorkbenchDefaultEncoding());
		return outputStr;
	}
	
	public static boolean registerCode(String tool,String version,String info,String code)
	{   
		String text = ""; 
		try 
		{
			text = decrypt(info,code);
			// Expected layout is v[0] a hex constant, v[1] the tool id and v[2] the version. Fewer
			// fields throw an index exception, which the catch below turns into a rejection.
			String[] v = text.split("#");
			if(0x3ade68b1L!=Long.parseLong(v[0],16))
			{
				return false;
			}
			if(!tool.equals(v[1])||!version.equals(v[2]))
			{
				return false;
			}
		}
		catch (Exception e) 
		{
			// Bad Base64, a decryption error, non-hex v[0] or too few fields all reject the code
			// before the registry is touched.
			return false;	
		}		
		Properties reg = getRegistry();
		// getRegisterDate later parses the timestamp before "@@", and getRegisterCode returns the
		// code after it.
		reg.put(tool+"@@"+version, System.currentTimeMillis()+"@@"+code);
		File regFile = getRegistryFile();
		FileOutputStream out = null;
		try 
		{
			// Writes every cached entry, not just the new one. If opening or writing fails the
			// method returns false, but the new entry stays in the cached registry.
			out = new FileOutputStream(regFile);
			reg.save(out,"");
			out.close();
	    } 
		catch (IOException e) 
	    {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			return false;
	    }
		finally
		{
			if(out!=null)
			{
				try 
				{
					out.close();
				} 
				catch (IOException e) 
				{
				} 
			}
		}
		return true;
	}
	
	public static String getRegisterCode(ToolDescriptor tool)
	{
		return getRegisterCode(tool.getProperties());
	}
	
	/**
	 * Looks the tool up in the cache by id and version. Returns null when nothing is stored or
	 * when the value has no "@@" after its first character.
	 */
	public static String getRegisterCode(Map<String,String> properties)
	{
		String id=properties.get("build.id"); 	 
 		String ver=properties.get("build.ver");
 		Properties reg = getRegistry();
 		Object regValue = reg.get(id+"@@"+ver);
 		if(regValue == null)
 			return null;
 		String timeCode = (String)regValue;
 		// Requires "@@" after position 0, e.g. "123@@ABC" gives "ABC", while "@@ABC" gives null.
 		if(timeCode.indexOf("@@")>0)
 			{
			String key = timeCode.substring(timeCode.indexOf("@@")+2);
			return key;
 			} 				
 		else
 			{
 			return null; 				
 			}
	}
	
	private static File getRegistryFile()
	{
		// store the registry file in the configuration area
		Activator activator = Activator.getDefault();		
		Location localConfig = activator.getConfigurationLocation();
		if (localConfig == null)
			return null;
		File regFile = new File(localConfig.getURL().getFile(),"tools.reg");
		return regFile;
	}
	
	/**
	 * Uses the same load steps as initRegistry but caches nothing, so each getLongStat call
	 * rereads "tools.stat".
	 */
	private static synchronized Properties initStat()
	{
		FileInputStream in = null;
		try 
		{
			File regFile = getStatFile();
			// A missing file is created empty so the load finds no entries. If creation fails, the
			// caller gets null, as it also does after a logged read error.
			if(regFile!=null && !regFile.exists() && !regFile.createNewFile())
				return null;
			Properties p = new Properties();
			in = new FileInputStream(regFile);
			p.load(in);
			in.close();
			return p;
		} 
		catch (IOException e) 
		{
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			return null;
		}
		finally
		{
			if(in!=null)
			{
				try 
				{
					in.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				} 
			}
		}
	}
	
	private static File getStatFile()
	{
		// store the stat file in the configuration area
		Activator activator = Activator.getDefault();
		
		Location localConfig = activator.getConfigurationLocation();
		if (localConfig == null)
			return null;
		File regFile = new File(localConfig.getURL().getFile(),"tools.stat");
		return regFile;
	}
	
	private static synchronized Properties initRegistry()
	{
		FileInputStream in = null;
		try 
		{
			File regFile = getRegistryFile();
			if(regFile!=null && !regFile.exists() && !regFile.createNewFile())
				return null;
			Properties p = new Properties();
			in = new FileInputStream(regFile);
			p.load(in);
			in.close();
			return p;
		} 
		catch (IOException e) 
		{
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			return null;
		}
		finally
		{
			if(in!=null)
			{
				try 
				{
					in.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				} 
			}
		}
	}
	
	/**
	 * Test builds and unlimited licenses return true without checking or storing the code.
	 * Otherwise the build id, version and "info" come from the properties.
	 */
	public static boolean registerCode(Map<String,String> properties,String code)
	{
		   if (TestBuildUtils.isTestBuild(properties)) {
			   return true; // test build
		   }
		   
		   if(isUnlimited(properties)) {
			   return true; // unlimited trial
		   }
		   
		   String id=properties.get("build.id"); 	 
		   String ver=properties.get("build.ver");
		   String info=properties.get("info");
		   return registerCode(id,ver,info,code);
	}
	
	/**
	 * "lic.type" is Base64 of RC4 output keyed by a fixed prefix plus the "build.time" property.
	 * Only decoded text equal to "unlimited", in any case, counts. Decode errors are logged and
	 * give false.
	 */
	public static boolean isUnlimited(Map<String,String> properties)
	{
		String lic = properties.get("lic.type");
		String time = properties.get("build.time");
		if(lic==null) return false;
		try
		{
			RC4 r = new RC4("_lic_key"+time);
			
			byte[] content = r.rc4(Base64.decode(lic));
			String text = new String(content,WorkbenchEncoding.getWorkbenchDefaultEncoding());
			
			if("unlimited".equalsIgnoreCase(text))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{ 
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(ex.getMessage(), ex);
		}
		
		return false;
	}
	
	/**
	 * Decodes the same way and returns the plain text, e.g. "expire:<millis>", "counter:<n>" or
	 * "ellapse:<seconds>". Returns "" when absent or undecodable; split(":") then gives [""],
	 * which matches no type in the callers.
	 */
	public static String decodeLicType(Map<String,String> map)
	{
		String lic = map.get("lic.type");
		String time = map.get("build.time");
		if(lic==null) return "";
		try
		{
			RC4 r = new RC4("_lic_key"+time);
			
			byte[] content = r.rc4(Base64.decode(lic));
			String text = new String(content,WorkbenchEncoding.getWorkbenchDefaultEncoding());
			return text;
		}
		catch(Exception ex)
		{ 
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(ex.getMessage(), ex);
		}
		
		return "";
	}
	
	/**
	 * A tool with a registration entry is judged only by whether its stored code still validates,
	 * and trial time is not consulted. Other tools expire once the remaining time is 0 or less.
	 */
	public static boolean isExpire(Map<String,String> properties)
	{		
		if(TestBuildUtils.isTestBuild(properties))
		{
			return false;
		}
		
		if(isUnlimited(properties))
		{
			return false;
		}
		
		if(getRegisterDate(properties)!=null)
		{  			
			String code=getRegisterCode(properties);
			if(code!=null && isValidRegisterCode(properties, code)){
				return false;
			}
			return true;
		}
		float remaining = getRemainingTime(properties);
		if(remaining<=0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when all is well, ToolManagerDialog_58 for a registered tool whose code fails
	 * validation, and ToolManagerDialog_39 when the trial is used up. Unlike isExpire, a
	 * registration entry with no readable code gives no warning.
	 */
	public static String getExpireWarning(Map<String,String> properties)
	{
		String expireWarning = null;			
		if(TestBuildUtils.isTestBuild(properties))
		{
			return expireWarning;
		}
		
		if(isUnlimited(properties))
		{
			return expireWarning;
		}
		
		if(getRegisterDate(properties)!=null)
		{  			
			String code=getRegisterCode(properties);
			if(code == null || isValidRegisterCode(properties, code)){
				// normal
			}else
				expireWarning = Messages.ToolManagerDialog_58;
			return expireWarning;
		}
		float remaining = getRemainingTime(properties);
		if(remaining<=0){
			expireWarning = Messages.ToolManagerDialog_39;	
		}			
		return expireWarning;
	}

	/**
	 * The unit depends on the license type: days for "expire", runs left for "counter" and hours
	 * for "ellapse". Unknown types give 0.
	 */
	private static float getRemainingTime(Map<String, String> properties) {
		String plugins=properties.get("tool.plugins");
		String licType =decodeLicType(properties);
		String[] v = licType.split(":");
		float remaining = 0;
		if(v[0].equals("expire"))
		{
			// Milliseconds left, taken against NTP.getCurrentInternetTime, are divided by
			// 86,400,000 per day, e.g. 129,600,000 ms gives 1.5. The result can be negative.
			remaining=Float.parseFloat(ellapseTimeFormat.format((Long.parseLong(v[1])-NTP.getCurrentInternetTime())/(1000d * 60d * 60d * 24d)));
		}
		else if(v[0].equals("counter"))
		{
			// Allowed count minus the highest recorded "counter" stat across the tool's plugins,
			// e.g. limit 10 and stat 3 gives 7.
			float seed = Long.parseLong(v[1])-getLongStat(plugins,"counter");
			remaining=Math.round(seed);
			
		}
		else if(v[0].equals("ellapse"))
		{
			// subtract the recorded and the current elapsed time from the allowed time
			long seconds = 0;
			// When a "start" stamp is recorded, the seconds since it are subtracted along with the
			// stored "ellapse" total.
			long start = getLongStat(plugins,"start");
			if(start!=0)
				seconds = (NTP.getCurrentInternetTime()-start)/1000;
			// All amounts are seconds, e.g. 7200 allowed, 1800 recorded and 0 since start gives
			// 5400 s, which becomes 1.5 hours. Values below 0 are clamped to 0.
			double hours = Double.parseDouble(v[1])-getLongStat(plugins,"ellapse")-seconds;
			if(hours<0) hours=0;
			hours=hours/3600d;
			
			remaining = Float.parseFloat(ellapseTimeFormat.format(hours));
			
		}
		return remaining;
	}
	
	/**
	 * Splits plugins on ';', resolves each id to a bundle and reads the key "<symbolic
	 * name>@@<version>@@<field>". It keeps the largest value, so the result is 0 if no bundle
	 * resolves, the stat file is unavailable or no entry exists.
	 */
	static long getLongStat(String plugins,String field)
	{
		long max=0;
		
		Properties stat = initStat();
		for(String pluginId:plugins.split(";"))
		{
			// build key from bundle
			
			String statKey=null;
			
			Bundle bundle = BundleUtils.getInstance().getBundle(pluginId);
			if(bundle != null)
			{
				String id = bundle.getSymbolicName();
				String ver = bundle.getVersion().toString();
				statKey = id+"@@"+ver+"@@"+field;
			}
			
			if(stat!=null && statKey != null)
			{
				String value = stat.getProperty(statKey);
				if(value!=null)
				{
					long v = Long.parseLong(value); 
					if(v>max) max=v;
				}
			}
		}
		return max;
	}
  
	/**
	 * Formats the limit for display, e.g. "counter:10" gives "10 times" and "ellapse:5400" gives
	 * "1.5 hours". An "expire" value is shown as a local date, and unknown types give "".
	 */
	public static String getUsageLimit(Map<String,String> properties)
	{
		String type=decodeLicType(properties);
		String[] t = type.split(":");
		if(t[0].equals("counter"))
		{
			return t[1]+" times";
		}
		else if(t[0].equals("expire"))
		{
			Date d = new Date(Long.parseLong(t[1]));
			
			return "until "+d.toLocaleString();
		}
		else if(t[0].equals("ellapse"))
		{
			String hours = ellapseTimeFormat.format(Float.parseFloat(t[1])/3600);
			return hours+" hours";
		}		
		return "";
	}
	
	/**
	 * Expire periods show whole days plus rounded leftover hours, e.g. 2.5 days gives "2" days and
	 * 12 hours. The hour part is left out when it rounds to 0, and negative remaining time shows
	 * as 0.
	 */
	public static String getRemainingTrialPeriod(ToolDescriptor tool)
	{
		String desc = "";
		Map<String,String> properties = tool.getProperties();
		if(properties != null)
		{
			String licType = decodeLicType(properties);
			
			float remain = getRemainingTime(properties);
			if(remain < 0){
				remain = 0;
			}
			
			if(licType.startsWith("expire")){
				long day = (long) remain;
				desc = day + Messages.RegisterUtils_0;
				int hour = (int) Math.round(((double) remain - day) * 24d);
				if(hour > 0){
					desc += (" " + hour + Messages.RegisterUtils_2);
				}
			}
			else if(licType.startsWith("counter")){
				desc = Math.round(remain) + Messages.RegisterUtils_1;
			}
			else if(licType.startsWith("ellapse")){
				desc = remain + Messages.RegisterUtils_2;
			}
		}
		
		return desc;
	}
	
	public static boolean isValidRegisterCode(ToolDescriptor tool,String code)
	{
		return isValidRegisterCode(tool.getProperties(),code);
	}
	
	/**
	 * Runs the same checks as registerCode but stores nothing. Any exception, including missing
	 * properties, gives false.
	 */
	public static boolean isValidRegisterCode(Map<String,String> properties,String code)
	{
 		try 
		{
 			String id=properties.get("build.id"); 	 
 			String ver=properties.get("build.ver");
 			String info=properties.get("info");
			String text=decrypt(info,code);
			String[] v=text.split("#");
			if(0x3ade68b1L!=Long.parseLong(v[0],16))
			{
				return false;
			}
			if(!id.equals(v[1])||!ver.equals(v[2]))
			{
				return false;
			}
		}
		catch (Exception e) 
		{
			return false;
		}	
		return true;
	}
	
	/**
	 * Parses the millisecond prefix of the stored value. Returns null when nothing is registered
	 * or the prefix is not a number.
	 */
	public static Date getRegisterDate(Map<String,String> properties)
	{
	   	    String id=properties.get("build.id"); 	 
 			String ver=properties.get("build.ver");
 			Properties reg = getRegistry();
			String code=reg.getProperty(id+"@@"+ver); 
			if(code!=null)
			{
				String[] str=code.split("@@");
				try
				{
					return new Date(Long.parseLong(str[0]));
				}
				catch(Exception ex)
				{
					return null;
				}
			}
			return null;
	}
	
	/**
	 * Removes the entry from the cache and rewrites the file. A write failure is only logged, and
	 * the entry stays removed in memory.
	 */
	public static void clearLicense(ToolDescriptor tool)
	{
		Map<String,String> properties=tool.getProperties(); 	    
 		String id=properties.get("build.id");
 		String ver=properties.get("build.ver");    		
		Properties reg = RegisterUtils.getRegistry(); 
 		reg.remove(id+"@@"+ver);	
 		File regFile = getRegistryFile();
		FileOutputStream out = null;
 		try 
 		{
			out = new FileOutputStream(regFile);
			reg.save(out,"");
			out.close();
 		} 
 		catch (IOException e) 
 		{
 			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
 		}
	    finally
		{
			if(out!=null)
			{
				try 
				{
					out.close();
				} 
				catch (IOException e) 
				{
				} 
			}
		}
	}
}
