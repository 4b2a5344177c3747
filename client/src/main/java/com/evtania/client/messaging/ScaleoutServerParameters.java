package com.evtania.client.messaging;

import com.evtania.client.util.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to represent the contents of the soss_params.txt file.
 */
public class ScaleoutServerParameters {
    private static final String INSTALL_PATH_ENV_NAME = "SOSS_HOME";
    private static final String DEFAULT_LINUX_INSTALL_PATH = "/usr/local/soss";
    /**
     * DOTALL lets the outer .* span the other lines of reg.exe output. Group 1 runs from after
     * REG_SZ and its whitespace to the last word character. A trailing backslash and trailing
     * whitespace or line breaks are therefore left out.
     */
    private static final Pattern installPathPattern = Pattern.compile(".*\\bInstallPath\\s+REG_SZ\\s+(.+)\\b\\\\?\\s*$.*",Pattern.DOTALL);

    public InetAddress serverAddress;
    public InetAddress subnetMask;
    public InetAddress multiCastAddress;
    public int serverPort;
    public int managementPort;

    public String encryptedLicenseKey = null;
    public String encryptedInstallDate0 = null;
    public String encryptedInstallDate1 = null;

    public int storeWeight;
    public boolean autoJoin;
    public int maxMemory;
    public int maxCache;
    public int netPerfFactor;
    public int maxEventTries;
    public int factoryParam;
    public int lruThreshold;
    public int replicationFlushThreshold;
    public int maxClientCacheKB;
    public InetAddress gatewayIP;
    public int gatewayPort;

    /**
     * Valid ports are 1 to 65535. Zero is rejected.
     */
    private static Validator _portValidator = new Validator() {
        @Override
        public String getValidationMessage(Object valueToValidate) {
            int value = (Integer)valueToValidate;
            if (value <= 0 || value > 65535) return "Invalid port value";
            return null;
        }
    };

    private static Validator _ipValidator = new Validator() {
        /**
         * @return Null if addr is valid, otherwise an error message describing why it is invalid
         */
        @Override
        public String getValidationMessage(Object valueToValidate) {
            InetAddress addr = (InetAddress)valueToValidate;
            if (Arrays.equals(addr.getAddress(), new byte[] { 0, 0, 0, 0 })) return "Invalid IP address";
            // It looks like this only returns the IP address if it was specified in parms file as an IP not dns name
            if (!addr.toString().startsWith("/")) return "Value was hostname, not IP address";
            return null;
        }
    };

    private static Validator _isNonNegativeValidator = new Validator() {
        @Override
        public String getValidationMessage(Object valueToValidate) {
            int value = (Integer)valueToValidate;
            if (value < 0) return "Value cannot be negative";
            return null;
        }
    };

    /**
     * Each row holds a directive name, a field name, a default and an optional validator. The
     * field name must match a declared field exactly, or class initialization fails. The default's
     * type must match the field's type (Integer for int, Boolean for boolean), or the cast in
     * saveValue fails.
     */
    static Object[][] _parameters = {
        // parameter		 	field name			default value				
        // ---------				--------------		--------------------
        {"net_interface", 		"serverAddress", 	iPAddressFromUInt(0xFFFFFF00), _ipValidator},
        {"subnet_mask", 		"subnetMask", 		iPAddressFromUInt(0xFFFFFF00), _ipValidator},
        {"mcast_ip", 			"multiCastAddress",	iPAddressFromUInt(0xE0000011), _ipValidator},
        {"svr_port", 			"serverPort", 			718, _portValidator},
        {"mgt_port", 			"managementPort", 		717, _portValidator},
        {"license_key", 		"encryptedLicenseKey", null},
        {"install_date0", 	"encryptedInstallDate0", null},
        {"install_date1",	"encryptedInstallDate1", null},
        {"store_weight",	"storeWeight", 			0, _isNonNegativeValidator},
        {"auto_join",	 		"autoJoin", 				true},
        {"max_memory",			"maxMemory", 				0, _isNonNegativeValidator},
        {"max_cache", 			"maxCache",				10000, _isNonNegativeValidator},
        {"net_perf_factor", 	"netPerfFactor", 	    100, _isNonNegativeValidator},
        {"max_event_tries", 	"maxEventTries", 			0, _isNonNegativeValidator},
        {"factory_param", 	"factoryParam", 		0, _isNonNegativeValidator},
        {"lru_threshold",		"lruThreshold", 			100, _isNonNegativeValidator},
        {"repl_threshold", 	"replicationFlushThreshold", 60, _isNonNegativeValidator},
        {"max_client_cache", 	"maxClientCacheKB", 	100000, _isNonNegativeValidator},
        {"gateway_ip", 		"gatewayIP", 			iPAddressFromUInt(0xFFFFFFFF), _ipValidator},
        {"gateway_port", 		"gatewayPort", 				718, _portValidator}
    };

    /**
     * Turns the checked exception into an unchecked one so this can be called inside the static
     * _parameters initializer.
     */
    private static InetAddress iPAddressFromUInt(int ipAddressAsInt) {
        try {
            return NetUtils.iPAddressFromUInt(ipAddressAsInt);
        }
        catch (UnknownHostException uhe) {
            // Safe to translate this specific exception to AssertionError since this should never actually be thrown.
            // This exception would be thrown if we specified an IP address byte array of the wrong length.
            throw new AssertionError(uhe);
        }
    }

    /**
     * A line is a word-character name, whitespace, then a non-empty value. A line that doesn't
     * match, including an empty one, is recorded as a syntax error.
     */
    private static final Pattern _parameterPattern = Pattern.compile("^(\\w+)\\s+(.+)$");
    private static Map<String, ParameterHandler> _parameterHandlers = new HashMap<String, ParameterHandler>();

    static {
        // Builds one handler per row. The Field is resolved once here, and saveValue dispatches on
        // its type to the matching LoadField overload.
        for (Object[] p : _parameters) {
            final String directiveName = (String)p[0];
            final String fieldName = (String)p[1];
            final Object defaultValue = p[2];
            // Rows with only three entries have no validator.
            final Validator validator = p.length > 3 ? (Validator)p[3] : null;
            final Field field;
            try {
                field = ScaleoutServerParameters.class.getDeclaredField(fieldName);
            }
            catch (Exception e) {
                throw new AssertionError(e); // Shouldn't happen
            }
            final Class<?> fieldType = field.getType();
            // Keyed by directive name. A duplicate name in _parameters would replace the earlier
            // row's handler.
            _parameterHandlers.put(directiveName, new ParameterHandler() {
                @Override
                public void saveValue(ScaleoutServerParameters instance, String value) {
                    if (fieldType.equals(InetAddress.class)) instance.LoadField(field, value, (InetAddress)defaultValue, validator);
                    else if (fieldType.equals(int.class)) instance.LoadField(field, value, (Integer)defaultValue, validator);
                    else if (fieldType.equals(boolean.class)) instance.LoadField(field, value, (Boolean)defaultValue, validator);
                    else if (fieldType.equals(String.class)) instance.LoadField(field, value, (String)defaultValue, validator);
                    else throw new AssertionError("Support for fields of type " + fieldType.getName() + " not implemented");
                }
            });
        }
    }

    /**
     * Retrieves the installation path from the environment or registry.
     * The installation path is obtained from the first source among the following
     * sources:
     * <ol>
     * <li>system property SOSS_HOME ( set using -DSOSS_HOME="&lt;parent&gt;")</li>
     * <li>environment variable SOSS_HOME</li>
     * <li>(Windows only) the windows registry value
     * HKLM\SOFTWARE\ScaleOut_Software\StateServer:InstallPath</li>
     * <li>(Linux only) the value &quot;/usr/local/soss&quot;
     * </ol>
     * The first available source is retrieved and the system property SOSS_HOME
     * is updated to point to this location.
     * @return the installation path of the ScaleOut product
     * or&nbsp;<code>null</code> if no installation path can be determined
     */
    String getInstallPath() {
        // Precedence is the system property, then the environment variable, then an OS-specific
        // fallback.
        String installPath = System.getProperty(INSTALL_PATH_ENV_NAME);
        if (installPath == null) installPath = System.getenv(INSTALL_PATH_ENV_NAME);
        if (installPath == null) {
            String osName = System.getProperty("os.name");
            if (osName != null) {
                osName = osName.toLowerCase();
                // Only an exact "linux" gets the default path. Any other non-Windows OS gets null.
                if (osName.equals("linux")) installPath = DEFAULT_LINUX_INSTALL_PATH;
                else if (osName.startsWith("windows")) installPath = readInstallPathFromWindowsRegistry();
            }
        }
        // The result is written back, so later calls return the same path from the first lookup.
        if (installPath != null) System.setProperty(INSTALL_PATH_ENV_NAME, installPath);
        return installPath;
    }

    /**
     * Reads the installation path from the Windows HKLM registry value.
     * <ol>
     * <li>If the windir OS environment variable isn't available, then this
     * method simply returns null.
     * <li>If the registry query is successful and the obtained registry value is
     * in a valid format, then the InstallPath portion of the retrieved value is
     * returned as the installation path.
     * <li>If the regquery command fails for any reason, then this method returns
     * <code>null</code>.
     * </ol>
     *
     * @return the install path value from the Windows HKLM registry value
     * or&nbsp;<code>null</code> if the installation path could not be obtained
     * from this source
     */
    private static String readInstallPathFromWindowsRegistry() {
        try {
            String windowsRootDir = System.getenv("windir");
            if (windowsRootDir == null) return null;
            ProcessBuilder pb = new ProcessBuilder(
                windowsRootDir + "\\system32\\reg.exe",
                "query",
                "HKLM\\SOFTWARE\\ScaleOut_Software\\StateServer",
                "/v",
                "InstallPath"
            );
            // With stderr merged into stdout, one reader thread drains all output, and reg.exe
            // cannot block on a full pipe.
            pb.redirectErrorStream(true); // Avoid possible deadlock if too much output
            Process process = pb.start();
            // Started before waitFor so output is drained while the process runs.
            StreamReader reader = new StreamReader(process.getInputStream());
            reader.start();
            int exitStatus = process.waitFor();
            // The wait is bounded to 2 seconds. If the reader is still running, getResult returns
            // whatever has been read so far.
            reader.join(2000);  // This should finish quickly because process has finished
            // A nonzero exit means the query failed or the value is absent.
            if (exitStatus != 0) return null;
            String result = reader.getResult();
            Matcher m = installPathPattern.matcher(result);
            if (!m.matches()) return null;
            return m.group(1);
        }
        catch (Exception e) { // Any exception returns null (installPath unknown)
            return null;
        }        
    }

    /**
     * Reads one byte at a time and writes each byte as a char, so multi-byte characters are not
     * decoded. An IOException silently ends the read.
     */
    static class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is) {
            this.is = is;
            sw = new StringWriter();
        }

        @Override
        public void run() {
            try {
                int c;
                while ((c = is.read()) != -1) sw.write(c);
            }
            catch (IOException e) {}
        }

        String getResult() {
            return sw.toString();
        }
    }

    private interface ParameterHandler {
        void saveValue(ScaleoutServerParameters instance, String value);
    }

    private interface Validator {
        /**
         * @return Null if value is valid, otherwise an error description
         */
        String getValidationMessage(Object valueToValidate);
    }

    /**
     * Constructs a new {@link ScaleoutServerParameters} object for
     * for the system's installed ScaleOut soss_params.txt file.
     * 
     * @throws IOException - an I/O exception occurred while reading the soss_params.txt file
    */
    ScaleoutServerParameters() throws IOException {
        // If getInstallPath returns null, File treats the name as relative to the working
        // directory.
        File paramsFile = new File(getInstallPath(), "soss_params.txt");
        // Kept for the prefix of error messages.
        _filename = paramsFile.getAbsolutePath();
        load(paramsFile);
    }

    // Fields for processing content/errors in parse file
    private String _filename;
    /**
     * Incremented before each line is parsed, so errors report 1-based line numbers.
     */
    private int _lineNumber = 0;
    private String _currentParameterName = null;
    private StringBuilder _errors = null;

    private void load(File paramsFile) throws IOException {
        // Initialize with defaults since file is incomplete
        for( ParameterHandler handler : _parameterHandlers.values()) {
            handler.saveValue(this,null); // Allow the handlers to save the defaults if no value provided
        }
        String line;
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(paramsFile)));
        try {
            while ((line = r.readLine()) != null) {
                ++_lineNumber;
                Matcher m = _parameterPattern.matcher(line);
                if (!m.matches()) {
                    recordError("Syntax: " + line);
                    continue;
                }
                // Directive names are case-sensitive.
                ParameterHandler handler = _parameterHandlers.get(m.group(1));
                if (handler == null) {
                    recordError("unknown parameter: " + m.group(1));
                    continue;
                }
                // Set only around saveValue, so validation errors carry the parameter name. Syntax
                // errors and unknown-parameter errors do not.
                _currentParameterName = m.group(1);
                handler.saveValue(this, m.group(2));
                _currentParameterName = null;
            }
        }
        finally {
            // If the file cannot be opened, the exception comes from the constructor before this
            // try and propagates to the caller.
            r.close();
        }
    }

    private void recordError(String errMsg) {
        if (_errors == null) _errors = new StringBuilder();
        // Example entry: "<path>(12): svr_port - Invalid port value: 70000".
        _errors.append(_filename).append('(').append(_lineNumber).append("): ");
        if (_currentParameterName != null) _errors.append(_currentParameterName).append(" - ");
        _errors.append(errMsg).append(lineSeparator);
    }

    /**
     * Provides an informative string describing any errors that occurred 
     * during the parsing of the parameter file.
     * 
     * @return A string describing any error that occured when parsing the 
     * parameter file. This should be null if no error occurred.
     */
    public String getErrors() {
        if (_errors == null) return null;
        return _errors.toString();
    }

    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Accepts "true" or "false" in any case, and "1" or "0". Any other value records an error and
     * keeps the default.
     */
    private void LoadField(Field field, String value, Boolean defaultValue, Validator validator) {
        boolean bVal;
        if (value == null) bVal = defaultValue;
        else if (value.equalsIgnoreCase("true")) bVal = true;
        else if (value.equals("1")) bVal = true;
        else if (value.equalsIgnoreCase("false")) bVal = false;
        else if (value.equals("0")) bVal = false;
        else {
            recordError("Invalid boolean value: " + value);
            bVal = defaultValue; 
        }
        if (validator != null) {
            String msg = validator.getValidationMessage(bVal);
            if (msg != null) {
                recordError(msg);
                bVal = defaultValue;
            }
        }
        try { field.set(this,bVal); }
        catch (Exception e) { throw new AssertionError(e); } // This should never happen
    }
    
    private void LoadField(Field field, String value, Integer defaultValue, Validator validator) {
        int iVal;
        if (value == null) iVal = defaultValue;
        else {
            try { 
                // A sign is accepted, so "-5" parses and is then rejected by a non-negative
                // validator. Hex such as "0x2CF" fails to parse.
                iVal = Integer.parseInt(value); 
            }
            catch (NumberFormatException nfe) { 
                recordError("Invalid characters in number: " + value);
                iVal = defaultValue; 
            }
        }
        if (validator != null) {
            String msg = validator.getValidationMessage(iVal);
            if (msg != null) {
                recordError(msg + ": " + value);
                iVal = defaultValue;                
            }
        }
        try { field.set(this,iVal); }
        catch (Exception e) { throw new AssertionError(e); } // This should never happen
    }

    private void LoadField(Field field, String value, String defaultValue, Validator validator) {
        String sVal;
        if (value == null) sVal = defaultValue;
        else sVal = value;
        if (validator != null) {
            String msg = validator.getValidationMessage(sVal);
            if (msg != null) {
                recordError(msg);
                sVal = defaultValue;
            }
        }
        try { field.set(this,sVal); }
        catch (Exception e) { throw new AssertionError(e); } // This should never happen
    }

    private void LoadField(Field field, String value, InetAddress defaultValue, Validator validator) {
        InetAddress addr;
        if (value == null) addr = defaultValue;
        else {
            // getByName also resolves host names, which may need a DNS lookup. The IP validator
            // then rejects the result as a hostname.
            try { addr = InetAddress.getByName(value); }
            catch (Exception e) { 
                recordError("Invalid IP Address: " + value);
                addr = defaultValue;
            }
        }
        if (validator != null) {
            String msg = validator.getValidationMessage(addr);
            if (msg != null) {
                recordError(msg + ": " + value);
                addr = defaultValue;                
            }
        }
        try { field.set(this,addr); }
        catch (Exception e) { throw new AssertionError(e); } // This should never happen
    }
}
