/*
 * Locates, downloads or reads, and saves the JSON manifest that lists a DLC's files, then reports
 * through a callback and a broadcast event that it is ready. The constructor reads the server base
 * URL and the version flags from the game config first and falls back to application metadata; it
 * throws InitializationException when no base URL can be found. load() then takes one of three
 * paths: it saves a manifest embedded in the config straight to disk, it reads the local copy when
 * the stored version matches the app version, or it backs up the previous copy to a .bak file and
 * downloads a fresh one. The parsed map in data then feeds getDlcFiles, getBakFiles, getContentUrl
 * and getFilesToDelete. getFilesToDelete compares the backup against the current manifest to find
 * files that are no longer listed.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.json.JSONTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCManifest 
{	
    /**
     * Receives the result of loading the dlc manifest.
     * */
	public static interface ManifestCallback
	{
		/**
		 * Called once data holds the parsed manifest. In the download and local-read paths it
		 * follows the DLC_MANIFEST_READY broadcast; the embedded-config path calls it without that
		 * broadcast.
		 */
		public void onReady();
		/**
		 * Receives DLC.MANIFEST_JSON_ERROR when stored JSON fails to parse, or the download task's
		 * code and message when fetching the manifest fails.
		 */
		public void onError(String msg, int code);	
	}
	
	/**
	 * Thrown from the constructor when config values have the wrong type, when no base URL is
	 * found, or when the package metadata lookup fails.
	 */
	public static class InitializationException extends Exception
	{
		public InitializationException(String message) { super(message); }
	}
	
	
	// Private vars
	private Context context;
	private ServiceBroadcaster broadcaster;
	/**
	 * Optional game config. It may be null, in which case every setting comes from defaults or
	 * application metadata.
	 */
	private JSONObject config;
	private String id;
	/**
	 * Becomes true only after a load succeeds. initializing is true while load runs; in the
	 * download path it is cleared only when the task calls back.
	 */
	private boolean initialized;
	private boolean initializing;
    /**
     * The manifest parsed into nested maps and lists. It is null until a load succeeds and is
     * replaced by each readManifest or setManifest call.
     */
    private Map<String, Object> data;	
    /**
     * Set by load. parseManifestData also uses it to report JSON errors.
     */
    private ManifestCallback manifestCallback;
    
    // Configurable params
    private String baseUrl;
    /**
     * When true, the app version becomes a path segment of every DLC URL. The config key
     * addVersion can turn it off.
     */
    private boolean addVersion = true;
    /**
     * Chooses whether the version segment uses the whole versionName or drops its last dotted
     * part. It comes from the config, otherwise from the DLCUseFullVersionName metadata.
     */
    private boolean useFullVersion;
    private ConnectionChecker connectionChecker;
    
    /**
     * Passed on to the manifest DownloadFileTask.
     */
    private final boolean canUseCellularData;
    
    /**
     * Prefix of the preferences key that stores the app version which last downloaded this
     * manifest. The id is appended directly, so id "pack" gives "dlc_manifest_versionpack".
     */
    private final String DLC_VERSION_KEY = "dlc_manifest_version";
    
	/**
	 * Stores the arguments and resolves the URL settings. loadConfigParams must run before
	 * loadApplicationInfoParams, because the latter only fills baseUrl and useFullVersion when the
	 * config left them unset.
	 */
	public DLCManifest( 
            Context context,
            ServiceBroadcaster broadcaster,
            String id,
            JSONObject config,
            boolean canUseCellularData,
            ConnectionChecker connectionChecker) 
            throws InitializationException
    {
	   this.context = context;
	   this.broadcaster = broadcaster;
	   this.id = id;
	   this.config = config;
	   this.canUseCellularData = canUseCellularData;
       this.connectionChecker = connectionChecker;       
       
       AneLogger.debug("dlc id is %s", id);
       AneLogger.debug("config=%s", (config != null) ? config.toString() : "null");
       
       loadConfigParams();
	   loadApplicationInfoParams();
    }
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public boolean isInitializing() {
		return initializing;
	}
	
	/**
	 * Returns a new list copied from data.bak.files, so callers can add or remove entries without
	 * touching the parsed manifest. Returns null when there is no bak section.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getBakFiles(Map<String, Object> data)
	{
	    Map<String, Object> bakData = (Map<String, Object>)data.get("bak");
	    if (bakData != null) {
            return new ArrayList<String>((List<String>)bakData.get("files"));
        }	    
        return null;
	}
	
	/**
	 * Returns a new list copied from data.dlc.files, one string map per file. Returns null when
	 * there is no dlc section.
	 */
	@SuppressWarnings("unchecked")
    private List<Map<String, String>> getDlcFiles(Map<String, Object> data)
    {
        Map<String, Object> dlcData = (Map<String, Object>)data.get("dlc");
        if (dlcData != null) {
            return new ArrayList<Map<String, String>>(
                    (List<Map<String, String>>)dlcData.get("files"));
        }       
        return null;
    }

	/**
	 * Copies source to the .bak file only if no backup exists yet, so the oldest backup survives
	 * repeated loads until deleteBakFiles removes it. getFilesToDelete depends on that backup to
	 * know what the previous manifest listed.
	 */
	private void backupManifest(File source)
	{
    	if (getBakFile().exists()) 
    	{
    		AneLogger.debug("can't backup file %s, another backup exists", source.getAbsolutePath());
    	}
    	else 
    	{
    		AneLogger.debug("backup %s to %s", source.getAbsolutePath(), getBakFile().getAbsolutePath());
    		Tools.copyFile(source, getBakFile(), true);
    	}
	}
	
    /**
     * Announces the manifest with its path relative to the external DLC folder, its absolute path,
     * the dlc id and the parsed map.
     */
    private void broadcastReady() 
    {
    	broadcaster.dispatchEvent(
    			"com.lantatra.dlc.DLC_MANIFEST_READY",
                Tools.getRelativePath(getFile(), Tools.getExternalDLCPath(context)), 
                getFile().getAbsolutePath(), 
                id, 
                data
        );
    }
    
    /**
     * Builds the manifest download URL. For example, base "B", version "1.2", id "pack" and the
     * default name give "B/1.2/pack/manifest.json".
     */
    private String createURL() 
    {
        String manifestUrl = getDLCUrl() + getBaseManifestName();
        AneLogger.debug("manifest URL: %s", manifestUrl);
        return manifestUrl;
    }
    
	/**
	 * Defaults to manifest.json; the config's manifestFile overrides it. If reading that value
	 * throws, a fatal init error is broadcast and the default name is still returned.
	 */
	private String getBaseManifestName() 
	{
	    String manifestName = "manifest.json";
	    if (config != null && config.has("manifestFile")) 
        {
            try { manifestName = config.getString("manifestFile"); } 
            catch (JSONException e) 
            {
                broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(), DLC.CONFIG_ERROR, id);
            }
        }
        return manifestName;
	}
	
    private String getBaseURL() 
    {
        return baseUrl;
    }
	
    /**
     * Reads the whole file and parses it. Returns null when the file is absent, on a read error,
     * or when parsing fails. showErrors only controls read errors: when true they broadcast a
     * fatal error and then DLC_FINISH, and getFilesToDelete passes false for the optional backup.
     * Parse failures always go through parseManifestData, which deletes the file and calls the
     * load callback.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCachedManifestData(File file, boolean showErrors) 
    {
       Map<String, Object> manifestData = null;
       
       if (file.exists())
       {
           try 
           {
               FileInputStream fis = new FileInputStream(file);
               byte[] b = new byte[(int) file.length()];
               fis.read(b);
               manifestData = parseManifestData(file, new String(b));                   
           } 
           catch (FileNotFoundException e) 
           {
               if (showErrors)
               {
                   broadcaster.fatalError(
                        "com.lantatra.dlc.DLC_MANIFEST_ERROR", 
                        e.getMessage(), 
                        DLC.MANIFEST_MISSING_ERROR, 
                        getPersistedManifestName(), 
                        file.getAbsolutePath(),
                        id
                    );
                    broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, id);
               }
           } 
           catch (IOException e) 
           {
               if (showErrors)
               {
                   broadcaster.fatalError(
                           "com.lantatra.dlc.DLC_MANIFEST_ERROR", 
                           e.getMessage(), 
                           DLC.MANIFEST_IO_ERROR, 
                           getPersistedManifestName(), 
                           file.getAbsolutePath(),
                           id
                   );
                   broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, id);
               }
           }
       }
       
       return manifestData;
    }
	
	/**
	 * Gives the base URL for file downloads. It uses data.dlc.contentUrl when present and adds a
	 * trailing slash if missing, so "C/files" becomes "C/files/". Otherwise it uses the versioned
	 * DLC URL, which already ends in a slash.
	 */
	public String getContentUrl()
	{
		String contentUrl = getDLCUrl();
		@SuppressWarnings("unchecked")
		Map<String, Object> dlcData = (Map<String, Object>)data.get("dlc");
		if (dlcData != null && dlcData.containsKey("contentUrl"))
		{
			contentUrl = (String)dlcData.get("contentUrl");
			if (contentUrl.lastIndexOf("/") != (contentUrl.length() - 1))
			{
				contentUrl += "/";
			}
			
		}
		
		return contentUrl;
	}
	
    /**
     * Joins the base URL, an optional version segment and an optional id segment. Since baseUrl
     * had its trailing slash stripped, the format adds exactly one. For example, base "B", version
     * "1.2" and id "pack" give "B/1.2/pack/"; the default id adds no segment, and with addVersion
     * off the result is "B/".
     */
    public String getDLCUrl() 
    {
        return String.format(
                "%s/%s%s", 
                getBaseURL(), 
                addVersion ? getDLCVersion(context, useFullVersion) + "/" : "", 
                !id.equals(DLCData.DEFAULT_ID) ? id + "/" : "" 
        );
    }
	
	/**
	 * The saved manifest in the external DLC base folder, named dlc-<id>-<manifest name>, for
	 * example dlc-pack-manifest.json.
	 */
	public File getFile()
	{
		return new File(Tools.getExternalDLCBasePath(context), getPersistedManifestName());
	}
	
    /**
     * The older name without the id, for example dlc-manifest.json. It is only acted on when the
     * manifest sets checkLegacyFiles.
     */
    public File getLegacyFile()
    {
        return new File(Tools.getExternalDLCBasePath(context), getPersistedLegacyManifestName());
    }
    
    public File getBakFile()
    {
        return new File(Tools.getExternalDLCBasePath(context), getPersistedManifestName() + ".bak");
    }
    
    private String getPersistedManifestName()
    {
        return String.format("dlc-%s-%s", id, getBaseManifestName());
    }
    
    private String getPersistedLegacyManifestName()
    {
        return String.format("dlc-%s", getBaseManifestName());
    }

    private String getDlcVersionKey()
    {
        return DLC_VERSION_KEY + id;
    }
    
    /**
     * True only when data.dlc.checkLegacyFiles is the string "true". Null data or a missing key
     * gives false.
     */
    @SuppressWarnings("unchecked")
    private boolean hasLegacyFiles()
    {
        if (data != null)
        {
            Map<String, String> dlcData = (Map<String, String>)data.get("dlc");
            if (dlcData != null && dlcData.containsKey("checkLegacyFiles"))
            {
                return (dlcData.get("checkLegacyFiles")).equals("true");
            }
        }
        return false;
    }
	
    private boolean hasLegacyManifest()
    {
        return getLegacyFile().exists();
    }
    
	/**
	 * Fills baseUrl from the DLCServer metadata only when the config gave none, and strips one
	 * trailing slash. It takes DLCUseFullVersionName from metadata unless the config already set
	 * useFullVersionName; missing metadata counts as false.
	 */
	private void loadApplicationInfoParams() 
        throws InitializationException
    {
		PackageManager packageManager = this.context.getPackageManager();
		String packageName = this.context.getPackageName();
		try 
		{
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			
			if (baseUrl == null && info.metaData != null)
			{
			    baseUrl = info.metaData.getString("DLCServer");
			}
			
			if (baseUrl == null) 
			{
				throw new InitializationException("DLCServer not defined in manifest");
			}
			
			// Make sure the base url does NOT end with "/"
			if (baseUrl.endsWith("/")) 
			{
			    baseUrl = baseUrl.substring(0, baseUrl.length() -1);
			}			
			
			if (config == null || !config.has("useFullVersionName"))
		    {
			    useFullVersion = info.metaData != null && info.metaData.getBoolean("DLCUseFullVersionName");
		    }
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
            broadcaster.fatalError(
                "com.lantatra.dlc.DLC_INIT_ERROR", 
                e.getMessage(), 
                DLC.METADATA_ERROR, 
                id
            );
            throw new InitializationException(e.getMessage());
	    }
	}
	
	/**
	 * Reads the optional baseUrl, addVersion and useFullVersionName entries. A null config leaves
	 * the defaults. An entry that cannot be read as the expected type broadcasts a fatal init
	 * error and aborts construction.
	 */
	private void loadConfigParams() 
        throws InitializationException
    {
	    if (config != null)
	    {
	        try 
	        {
	            if (config.has("baseUrl"))
	            {
	                baseUrl = config.getString("baseUrl");
	                if (baseUrl.endsWith("/")) 
	                {
	                    baseUrl = baseUrl.substring(0, baseUrl.length() -1);
	                }         
	            }
	            if (config.has("addVersion"))
	            {
	                addVersion = config.getBoolean("addVersion");
	            }
	            if (config.has("useFullVersionName"))
	            {
	                useFullVersion = config.getBoolean("useFullVersionName");
	            }
            } 
	        catch (JSONException e) 
            {
                broadcaster.fatalError(
                        "com.lantatra.dlc.DLC_INIT_ERROR", 
                        e.getMessage(), 
                        DLC.CONFIG_ERROR, 
                        id
                );
	            throw new InitializationException(e.getMessage());
	        }
	    }
	}
	
	/**
	 * Converts the JSON text to nested maps through JSONTools. On malformed JSON it deletes the
	 * file, so requireUpdate sees no file on the next load and downloads again. It then reports
	 * MANIFEST_JSON_ERROR through the load callback and returns null.
	 */
	@SuppressWarnings("unchecked")
    private Map<String, Object> parseManifestData(File manifestFile, String manifestJSON)
    {
        Map<String, Object> data = null;
        
        AneLogger.debug("parsing json: %s", manifestJSON);
        
        try 
        {        
            JSONObject jsonData = new JSONObject(manifestJSON);
            data = JSONTools.jsonToMap(jsonData);
        } 
        catch (JSONException e) 
        {
            manifestFile.delete();
            manifestCallback.onError(e.getMessage(), DLC.MANIFEST_JSON_ERROR);                
        }       
        
        return data;
    }	
	
	/**
	 * Replaces data with the saved manifest and broadcasts read errors. A false result means data
	 * is now null.
	 */
	private boolean readManifest() 
    {
        data = getCachedManifestData(getFile(), true);
        
        return data != null;
    }	
	
    /**
     * Deletes every regular file in the base folder whose name starts with "dlc-". That covers
     * current, legacy and .bak manifests of every id.
     */
    private void removeOldManifestFiles()
    {
        File dlcBasePath = new File(Tools.getExternalDLCBasePath(context).toString());
        for (File file : dlcBasePath.listFiles())
        {
            if (file.isFile() && file.getName().startsWith("dlc-"))
            {
                AneLogger.debug("Remove old manifest file at: %s", file.getAbsolutePath());
                file.delete();
            }
        }
    }
    
    /**
     * A download is needed when no saved manifest exists, when no version is stored for this id,
     * or when the stored version differs from the current one computed with the same
     * useFullVersion flag. For example, stored "1.2" against app "1.3.0" trimmed to "1.3" gives
     * true.
     */
    private boolean requireUpdate() 
    {
        // Info should be on disk, check if dlc is synched with current version
        if (!getFile().exists()) 
        {
            return true;
        }
        
        SharedPreferences settings = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);        
        if (!settings.contains(getDlcVersionKey())) 
        {
            return true;
        }

        return !getDLCVersion(context, useFullVersion).equals(
                settings.getString(getDlcVersionKey(), null)
        );
    }	
    
    /**
     * Writes the manifest text to the main file, or to the .bak file when copyToBak is set.
     * getBytes uses the platform default charset.
     */
    private void saveStringifiedManifest(String manifest, boolean copyToBak)
    {
        AneLogger.debug("saving stringified manifest%s", copyToBak ? " BACKUP" : "");
        Tools.copyFile(new ByteArrayInputStream(manifest.getBytes()), copyToBak ? getBakFile() : getFile(), true);
    }
    
    /**
     * Removes the .bak file and, when the manifest sets checkLegacyFiles, the legacy manifest too.
     * After this, getFilesToDelete returns null until a new backup is made.
     */
    public void deleteBakFiles()
    {
    	File bakFile = getBakFile();
    	if (bakFile.exists())
    	{
    		bakFile.delete();
    	}

    	AneLogger.debug("manifest bak file deleted!");
    	
        if (hasLegacyFiles() && hasLegacyManifest())
        {
            getLegacyFile().delete();
            AneLogger.debug("legacy manifest deleted!");
        }    	
    }
    
    public List<Map<String, String>> getDlcFiles() {
    	return getDlcFiles(data);
    }
    
    public List<String> getBakFiles() {
    	return getBakFiles(data);
    }
    
	/**
	 * Lists entries that are in the backup manifest but not in the current one. Dlc entries are
	 * compared as name-@-checksum, so a changed checksum also counts as a difference, and the
	 * suffix is then cut off. For example, backup a.png and b.png against current a.png with the
	 * same checksum gives [b.png]. Returns null when there is no readable backup.
	 */
	public List<String> getFilesToDelete()
	{
	    List<String> filesToDelete = null;
	    
		// Check if there's a backup of the current manifest
        Map<String, Object> bakData = getCachedManifestData(getBakFile(), false);	    
        if (bakData != null)
        {
            filesToDelete = listAllFilesWithChecksumFrom(bakData);
            filesToDelete.removeAll(listAllFilesWithChecksumFrom(data));
            
            // Remove checksums from file names
            final int count = filesToDelete.size();
            for (int i = 0; i < count; i++)
            {
                int separatorIndex = filesToDelete.get(i).indexOf("-@-");
                if (separatorIndex != -1)
                {
                    filesToDelete.set(i, filesToDelete.get(i).substring(0, separatorIndex));
                }
            }            
        }		
		
		return filesToDelete;
	}
	
	@SuppressWarnings("unchecked")
    public void load(ManifestCallback manifestCallback, boolean forceUpdateCheck)
	{
	    initializing = true;
	    this.manifestCallback = manifestCallback;
	    
	    // An embedded manifest wins over the saved file and any download, and it skips both the
	    // version check and the ready broadcast.
	    if (config != null && config.has("manifest"))
	    {
	        AneLogger.debug("manifest is provided by game config. converting json to map.");
	        if (setManifest())
	        {
	            initialized = true;
                this.manifestCallback.onReady();	            
	        }
            initializing = false;	        
	    }	    
	    else 
    	if (!forceUpdateCheck && !requireUpdate())
    	{
    	    AneLogger.debug("manifest is available and doesn't require update. reading local file.");
	        
    	    if (readManifest()) 
	        {
	            initialized = true;
	            broadcastReady();
	            this.manifestCallback.onReady();
    		}
	        initializing = false;	        
    	}
	    else 
    	{
	        // The previous manifest is kept as .bak before the download overwrites it, so
	        // getFilesToDelete can compare old against new.
	        if (getFile().exists())
	        {
	            backupManifest(getFile());
	        }	        
    	    DownloadFileTask task = new DownloadFileTask(
                context, 
                broadcaster, 
    	        getPersistedManifestName(), 
    	        createURL(), 
                Tools.getExternalDLCBasePath(context).getAbsolutePath(),
                Tools.getExternalDLCBasePath(context).getAbsolutePath(),
                null, 
    	        true,
    	        canUseCellularData,
    	        connectionChecker);
    
    	    task.execute(new ITaskCallback() {		
            @Override
            public void onFinished() 
            {
                // The current version is stored under this id's key only when the new file parses.
                // A failed parse therefore leaves requireUpdate true for the next load.
                if (readManifest()) 
                {
                	// If no backup exists yet, the legacy manifest becomes the backup, so files
                	// listed under the old naming scheme are compared as well.
                	if (hasLegacyFiles() && hasLegacyManifest())
                    {
                        AneLogger.debug("using manifest legacy file");     
                        backupManifest(getLegacyFile());
                    }
                	
                    SharedPreferences settings = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(getDlcVersionKey(), getDLCVersion(context, useFullVersion));
                    editor.commit();
                    initialized = true;
                    broadcastReady();
                    manifestCallback.onReady();
                }
                initializing = false;
            }
            
            @Override
            public void onError(String message, int code)
            {
            	initializing = false;
            	// A not-found (-13) is reported with a message naming the dlc id instead of the server text.
            	String errorMessage = (code == DLC.FILE_NOT_FOUND) ? String.format("Manifest for dlc %s cannot be found", id) : message;
                manifestCallback.onError(errorMessage, code);
            }
    	    });
    	}
	}
	
	/**
	 * Uses the config's manifest object as data, backs up the existing saved manifest (or else the
	 * legacy one), and writes the new JSON as the main file. hasLegacyFiles reads the new data, so
	 * it must come after the assignment. A missing or non-object manifest broadcasts a fatal
	 * config error and returns false.
	 */
	@SuppressWarnings("unchecked")
	public boolean setManifest()
	{
        try 
        {
            JSONObject jsonData = config.getJSONObject("manifest");
            data = JSONTools.jsonToMap(jsonData);
            
            if (getFile().exists()) 
            {
            	backupManifest(getFile());
            }
            else if (hasLegacyFiles() && hasLegacyManifest())
            {   
            	backupManifest(getLegacyFile());
            }
            
            saveStringifiedManifest(jsonData.toString(), false);
            
            return true;
        } catch (JSONException e) {
            broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(), DLC.CONFIG_ERROR, id);
            return false;
        }
    }
	
    /**
     * Merges the bak.files names unchanged with dlc.files entries formatted as name-@-checksum.
     * For example, name a.png with checksum ff becomes "a.png-@-ff"; an entry without a checksum
     * becomes "a.png-@-".
     */
    public List<String> listAllFilesWithChecksumFrom(Map<String, Object> data) 
    {
        List<String> files = getBakFiles(data);
        
        if (files == null)
        {
            files = new ArrayList<String>();
            
        }
        
        List<Map<String, String>> dlcFiles = getDlcFiles(data);
        if (dlcFiles != null)
        {
            for (Map<String, String> file : dlcFiles)
            {
                files.add(String.format(
                    "%s-@-%s", 
                    file.get("name"), 
                    file.containsKey("checksum") ? file.get("checksum") : "" 
                ));
            }
        }
                
        return files;
    }	

    /**
     * Reads the app's versionName and returns null if the package lookup fails.
     */
    public static String getDLCVersion(Context context, boolean fullVersion) 
    {
        try 
        {
            String packageName = context.getPackageName();
            String dlcVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            // Without fullVersion the last dotted part is dropped, e.g. "1.2.3" becomes "1.2"; a
            // name with no dot is kept whole.
            return (fullVersion || !dlcVersion.contains(".")) ? dlcVersion : dlcVersion.substring(0, dlcVersion.lastIndexOf("."));
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            AneLogger.warn("Can't retrieve app version. %s", e.getMessage());
            return null;
        }
    }
    
}
