/*
 * Copies plugin preference values between the Eclipse instance-scope preference stores and one XML
 * file, using JAXB for the file format. Each savePreferencesDataToFile call appends a PropertySet
 * for one plugin to an in-memory Preferences tree and sets needWrite. close then marshals the
 * whole tree to the file in a single write, so close must follow the saves or nothing reaches
 * disk. loadPreferencesDataFromFile parses the file on first use, keeps the tree in preferences,
 * and pushes the matching plugin's entries back into that plugin's store.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.IPreferenceStorageHelper;
import com.quanenix.platform.core.PlatformCoreActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.WorkbenchEncoding;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.xml.sax.InputSource;

public class PreferenceStorageHelper implements IPreferenceStorageHelper {
	
	private File file;
	/**
	 * Shared by saves and loads and created lazily by either one; after a save on the same helper,
	 * a load reads these in-memory sets instead of parsing the file.
	 */
	Preferences preferences;
	/**
	 * Set by any save; close writes only when it is true, so a helper used just for loading never
	 * rewrites the file.
	 */
	private boolean needWrite;
	
	public PreferenceStorageHelper(File file) {
		this.file = file;
		
	}

	@Override
	public IPreferenceStore getPreferenceStore(String pluginId) {
		IPreferenceStore store = new ScopedPreferenceStore(new InstanceScope(), pluginId);
		return store;
	}

	@Override
	public void savePreferencesDataToFile(String pluginId, Collection<String> keys) {
		IPreferenceStore store = getPreferenceStore(pluginId);
		Map<String, String> values = getPreferenceValues(store, keys);
		PropertySet set = new PropertySet();
		set.id = pluginId;
		for (String k : keys) {
			set.entry.add(new MapEntry(k, values.get(k)));
		}
		if (preferences == null)
			preferences = new Preferences();
		preferences.properties.add(set);
		needWrite = true;
		
	}

	@Override
	public Map<String, String> loadPreferencesDataFromFile(String pluginId) {
		IPreferenceStore store = getPreferenceStore(pluginId);
		Map<String, String> pref = new HashMap<>();
		FileInputStream stream = null;
		InputStreamReader reader = null;
		try {
			
			// A missing file raises an IOException here, which is printed, and the empty map is
			// returned.
			stream = new FileInputStream(file);
			reader = new InputStreamReader(stream, WorkbenchEncoding.getWorkbenchDefaultEncoding());
			// The file is parsed at most once per helper; readObject logs any parse error and
			// yields null, which the next check turns into a null return.
			if (preferences == null)
				preferences = (Preferences) PreferenceStorageHelper.readObject(Preferences.class, reader);
			if (preferences == null)
				return null;
			for (PropertySet set : preferences.properties) {
				// Only the first PropertySet with this id is used.
				if (set.id.equals(pluginId)) {
					for (MapEntry e : set.entry) {
						pref.put(e.key, e.value);
					}
					break;
				}
			}
			// Values go into the plugin's instance store, which is then persisted; the cast holds
			// because getPreferenceStore always builds a ScopedPreferenceStore.
			Set<Map.Entry<String, String>> keys = pref.entrySet();
			for (Map.Entry<String, String> key : keys) {
				store.putValue(key.getKey(), key.getValue());
			}
			((ScopedPreferenceStore) store).save();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return pref;
	}

	@Override
	public void close() {
		if (needWrite) {
			try {
				// writeObject closes the writer and file stream itself; any failure, including
				// JAXB errors, is logged instead of thrown.
				PreferenceStorageHelper.writeObject(preferences, new OutputStreamWriter(new FileOutputStream(file),WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			} catch (IOException e) {
				ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			} catch (Exception e) {
				ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * Reads each key from the store as a string, one map entry per key, so duplicate keys collapse
	 * to one entry.
	 */
	public Map<String, String> getPreferenceValues(IPreferenceStore store, Collection<String> keys) {
		Map<String, String> map = new HashMap<>();
		for (String key : keys) {
			map.put(key, store.getString(key));
		}
		return map;
	}

	@XmlRootElement(name = "Preferences")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Preferences {
		@XmlElement(name = "PropertySet")
		public List<PropertySet> properties = new ArrayList<>();
	}
	
	@XmlRootElement(name = "PropertySet")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class PropertySet {
		@XmlAttribute
		public String id;
		@XmlElement(name = "Entry")
		public List<MapEntry> entry = new ArrayList<>();
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType
	static class MapEntry {
		@XmlAttribute
		public String key;
		/**
		 * Stored as the element text, so an entry is written as <Entry key="k">v</Entry>.
		 */
		@XmlValue
		public String value;
		
		/**
		 * No-argument constructor that JAXB needs to create entries while unmarshalling.
		 */
		public MapEntry() {
			
		}
		public MapEntry(String k, String v) {
			key = k;
			value = v;
		}
	}
	
	/**
	 * Builds the context from the object's runtime class, writes indented XML, then flushes and
	 * closes the writer; exceptions reach the caller.
	 */
	public static void writeObject(Object object, Writer writer) throws Exception {
		JAXBContext context = JAXBContext.newInstance(object.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(object, writer);
		writer.flush();
		writer.close();
	}
	
	@SuppressWarnings("rawtypes")
	public static Object readObject(Class type, Reader reader) throws IOException {
		Object obj = null;
		try {
		
				JAXBContext context = JAXBContext.newInstance(type);
				Unmarshaller unmarshaller = context.createUnmarshaller();
				// parse through a parser with DTDs and external entities disabled
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parserFactory.setNamespaceAware(true);
				SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(reader));
				obj = unmarshaller.unmarshal(source);	
			
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			return obj;
		} finally {
			reader.close();
		}
		return obj;				
	}

}
