/*
 * Stand-in for the appliance's D-Bus services that the client calls (the appliance is not part of
 * this program): the configuration (com.cydavik.kxus.config), the KVM client registry
 * (com.cydavik.kxus.kvm_client_registry), the connection-info service
 * (com.cydavik.kxus.ccsg_status_update) and the RDM status service
 * (com.cydavik.kxus.rdm_status_update). It exports them on the system bus (DBUS_SYSTEM_BUS_ADDRESS,
 * e.g. a private dbus-daemon) under the bus names and object paths of the client's own proxies,
 * answers from its data, keeps what the client writes (into the data file, when one is given) and
 * prints a line "record: <member> <arguments>" for each call it gets.
 *
 *   java -cp <classes> standin.ApplianceBus [--data FILE] [key=value ...]
 *
 * Data (a properties file and/or arguments; a later value wins); a tuple or struct is written as
 * its fields separated by '|', in the member's order:
 *   system_prefs=<verbose>|<log level 0..4>|<file>|<stderr>|<syslog>
 *                                     get_system_prefs_db (0 fine, 1 info, 2 warning, 3-4 severe)
 *   macro.<name>=<key events>         get_keyboard_macros, e.g. macro.Win=p,6&&r,6
 *   port.<port id>=<23 fields>        get_port_settings; set_port_settings stores them
 *   desktop_settings.<user id>=<20 fields>
 *                                     get_desktop_settings (fields 8 and 9: user, password)
 *   scanner.device.<id>=<name>|<type>|<host>|<tcp port>|<included>
 *   scanner.port.<device id>.<port id>=<name>|<number>|<port instance id>
 *                                     get_scanner_items_and_ports, without the ports whose
 *                                     port.<port id> settings leave them out of the scanner
 *   scanner_settings=<4 fields>       get_scanner_settings; set_scanner_settings stores them
 *   conninfo.<port>=<host>|<tcp port>|<ssl>|<proxy>|<proxy id video>|<proxy id vm>|<proxy ssl>|
 *       <permissions>|<kvm>|<vm>|<power>
 *   conninfo.<port>.<n>=<monitor id>|<capability>|<port id>|<layout>|<x>|<y>
 *                                     request_connection_info2 answers with a request id and
 *                                     sends them in the connection_info_response2 signal
 *   session.<kx id>=<session id>|<session key>
 *                                     get_session_info; a refresh sends connection_established,
 *                                     an unknown device connection_failed
 *
 * With --call it drives a running client instead: it calls one method of the client's KvmClient
 * object (with --scanner: of the port scanner's object), prints the answer and ends. Arguments are
 * converted to the parameter types; a list is written with commas.
 *
 *   java -cp <classes> standin.ApplianceBus --call <KVM_CLIENT_ID>[/<monitor>] <method> [arg ...]
 *   java -cp <classes> standin.ApplianceBus --scanner <method> [arg ...]
 */
package standin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.Tuple;
import org.freedesktop.dbus.exceptions.DBusExecutionException;

import com.cydavik.kxus.CcsgStatusUpdate;
import com.cydavik.kxus.Config;
import com.cydavik.kxus.KvmClient;
import com.cydavik.kxus.KvmClientRegistry;
import com.cydavik.kxus.NTuple8;
import com.cydavik.kxus.PortScanner;
import com.cydavik.kxus.RdmStatusUpdate;
import com.cydavik.kxus.Struct4;
import com.cydavik.kxus.Struct6;
import com.cydavik.kxus.Struct7;
import com.cydavik.kxus.Struct8;
import com.cydavik.kxus.Struct9;
import com.cydavik.kxus.Triplet;
import com.cydavik.kxusgui.api.dbus.DbusConfig;
import com.cydavik.kxusgui.api.dbus.DbusConnectionInfo;
import com.cydavik.kxusgui.api.dbus.KvmClientRegistryProxy;
import com.cydavik.kxusgui.api.dbus.PortScannerObject;
import com.cydavik.kxusgui.api.dbus.RdmStatusUpdateObject;

public final class ApplianceBus {
  private final Properties data = new Properties();
  private final Map<Class<?>, String> paths = new HashMap<Class<?>, String>();
  private File dataFile;
  private DBusConnection bus;
  private int requests;

  public static void main(String[] args) throws Exception {
    if (args.length > 0 && (args[0].equals("--call") || args[0].equals("--scanner"))) {
      // the bus connection's threads would keep a failed call alive
      try {
        drive(args);
        System.exit(0);
      } catch (Throwable e) {
        (e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
        System.exit(1);
      }
    }
    ApplianceBus appliance = new ApplianceBus();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--data")) {
        appliance.dataFile = new File(args[++i]);
        if (appliance.dataFile.exists()) {
          try (Reader in = new FileReader(appliance.dataFile, java.nio.charset.StandardCharsets.UTF_8)) {
            appliance.data.load(in);
          }
        }
      } else {
        appliance.data.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
      }
    }
    appliance.bus = DBusConnection.getConnection(DBusConnection.SYSTEM);
    appliance.export(new DbusConfig(), Config.class);
    appliance.export(new KvmClientRegistryProxy(), KvmClientRegistry.class);
    appliance.export(new DbusConnectionInfo(), CcsgStatusUpdate.class);
    appliance.export(new RdmStatusUpdateObject(), RdmStatusUpdate.class);
    System.out.println("[appliance] ready");
  }

  /** Exports a service under the bus name and object path that the given client proxy calls. */
  private void export(Object clientProxy, Class<? extends DBusInterface> service) throws Exception {
    String path = field(clientProxy, "objectPath");
    paths.put(service, path);
    bus.requestBusName(field(clientProxy, "busName"));
    bus.exportObject(path, (DBusInterface) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
        (proxy, member, args) -> serve(service, member, args == null ? new Object[0] : args)));
  }

  /** Records the call and answers it with the method of the same name here; other members are not served. */
  private synchronized Object serve(Class<?> service, Method member, Object[] args) throws Throwable {
    switch (member.getName()) {
      case "isRemote":
        return false;
      case "getObjectPath":
        return paths.get(service);
      case "hashCode":
        return System.identityHashCode(this);
      case "equals":
        return args[0] == this;
      case "toString":
        return service.getName();
      default:
        break;
    }
    System.out.println("record: " + member.getName() + " " + join(Arrays.asList(args), " ").replace("\n", "\\n"));
    Method own;
    try {
      own = ApplianceBus.class.getDeclaredMethod(member.getName(), Method.class, Object[].class);
    } catch (NoSuchMethodException e) {
      throw new DBusExecutionException("Not served by the appliance stand-in: " + member.getName());
    }
    try {
      return own.invoke(this, member, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  // ---- configuration

  Object get_system_prefs_db(Method member, Object[] args) throws Exception {
    return tuple(member, "system_prefs");
  }

  Object get_keyboard_macros(Method member, Object[] args) {
    Map<String, String> macros = new TreeMap<String, String>();
    for (String key : data.stringPropertyNames()) {
      if (key.startsWith("macro.")) {
        macros.put(key.substring(6), data.getProperty(key));
      }
    }
    return macros;
  }

  Object get_port_settings(Method member, Object[] args) throws Exception {
    return tuple(member, "port." + args[0]);
  }

  Object set_port_settings(Method member, Object[] args) throws IOException {
    store("port." + args[0], join(Arrays.asList(args).subList(1, args.length), "|"));
    return null;
  }

  Object get_desktop_settings(Method member, Object[] args) throws Exception {
    return tuple(member, "desktop_settings." + args[0]);
  }

  Object get_scanner_settings(Method member, Object[] args) throws Exception {
    return tuple(member, "scanner_settings");
  }

  Object set_scanner_settings(Method member, Object[] args) throws IOException {
    store("scanner_settings", join(Arrays.asList(args), "|"));
    return null;
  }

  /** Eight maps keyed by device id: name, type, host, TCP port, included, then per port its number, name and instance id. */
  Object get_scanner_items_and_ports(Method member, Object[] args) {
    List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
    for (int m = 0; m < 8; m++) {
      maps.add(new TreeMap<String, Object>());
    }
    for (String key : data.stringPropertyNames()) {
      if (key.startsWith("scanner.device.")) {
        String id = key.substring(15);
        String[] device = fields(key, 5);
        maps.get(0).put(id, device[0]);
        maps.get(1).put(id, device[1]);
        maps.get(2).put(id, device[2]);
        maps.get(3).put(id, Integer.valueOf(device[3]));
        maps.get(4).put(id, Boolean.valueOf(device[4]));
        for (int m = 5; m < 8; m++) {
          maps.get(m).put(id, new TreeMap<String, String>());
        }
      }
    }
    for (String key : data.stringPropertyNames()) {
      if (key.startsWith("scanner.port.")) {
        String[] ids = key.substring(13).split("\\.", 2);
        if (data.getProperty("port." + ids[1]) != null && !Boolean.parseBoolean(fields("port." + ids[1], 23)[22])) {
          continue;
        }
        String[] port = fields(key, 3);
        String[] served = {port[1], port[0], port[2]};
        for (int m = 5; m < 8; m++) {
          @SuppressWarnings("unchecked")
          Map<String, String> ports = (Map<String, String>) maps.get(m).get(ids[0]);
          ports.put(ids[1], served[m - 5]);
        }
      }
    }
    return new NTuple8<Object, Object, Object, Object, Object, Object, Object, Object>(maps.get(0), maps.get(1),
        maps.get(2), maps.get(3), maps.get(4), maps.get(5), maps.get(6), maps.get(7));
  }

  // ---- KVM client registry: what the client reports is recorded; these answer

  Object onstart(Method member, Object[] args) {
    return null;
  }

  Object onfocus(Method member, Object[] args) {
    return null;
  }

  Object onclose(Method member, Object[] args) {
    return null;
  }

  Object onportchanged(Method member, Object[] args) {
    return null;
  }

  Object set_media_connections(Method member, Object[] args) {
    return null;
  }

  Object kvm_client_log(Method member, Object[] args) {
    return null;
  }

  Object onscanstarted(Method member, Object[] args) {
    return null;
  }

  Object onscanclosed(Method member, Object[] args) {
    return null;
  }

  /** The appliance brings up the client it names; the stand-in has none to bring up and answers with no message. */
  Object bringup(Method member, Object[] args) {
    return "";
  }

  // ---- connection info and RDM sessions

  /** Answers with a request id, then sends the port's connection data in connection_info_response2. */
  Object request_connection_info2(Method member, Object[] args) throws Exception {
    String key = "conninfo." + args[0];
    if (data.getProperty(key) == null) {
      return new Triplet<String, Integer, List<String>>("", 1, Arrays.asList(String.valueOf(args[0])));
    }
    String[] c = fields(key, 11);
    List<Struct9> monitors = new ArrayList<Struct9>();
    for (int n = 0; data.getProperty(key + "." + n) != null; n++) {
      String[] m = fields(key + "." + n, 6);
      monitors.add(new Struct9(m[0], m[1], m[2], Integer.parseInt(m[3]), Integer.parseInt(m[4]), Integer.parseInt(m[5])));
    }
    String requestId = "request-" + ++requests;
    bus.sendSignal(new CcsgStatusUpdate.connection_info_response2(paths.get(CcsgStatusUpdate.class), requestId,
        new Struct6(c[0], Integer.parseInt(c[1]), Boolean.parseBoolean(c[2]), Boolean.parseBoolean(c[3]),
            new Struct7(c[4], c[5], Boolean.parseBoolean(c[6])), Boolean.parseBoolean(c[7]), new Struct8(c[8], c[9], c[10]),
            monitors), 0, new ArrayList<String>()));
    return new Triplet<String, Integer, List<String>>(requestId, 0, new ArrayList<String>());
  }

  /** The session of a device; a refresh announces it in connection_established, an unknown device in connection_failed. */
  Object get_session_info(Method member, Object[] args) throws Exception {
    String path = paths.get(RdmStatusUpdate.class);
    int uid = (Integer) args[0];
    int kxId = (Integer) args[1];
    if (data.getProperty("session." + kxId) == null) {
      bus.sendSignal(new RdmStatusUpdate.connection_failed(path, uid, kxId, "No session with device " + kxId));
      return new Struct4("", "");
    }
    String[] session = fields("session." + kxId, 2);
    if ((Boolean) args[2]) {
      bus.sendSignal(new RdmStatusUpdate.connection_established(path, uid, kxId, session[0], session[1]));
    }
    return new Struct4(session[0], session[1]);
  }

  // ---- data

  private String[] fields(String key, int count) {
    String text = data.getProperty(key);
    if (text == null) {
      throw new DBusExecutionException("No data for " + key);
    }
    String[] values = text.split("\\|", -1);
    if (values.length != count) {
      throw new DBusExecutionException(key + " needs " + count + " fields, has " + values.length);
    }
    return values;
  }

  /** The member's tuple answer built from the fields stored under the key. */
  private Object tuple(Method member, String key) throws Exception {
    ParameterizedType type = (ParameterizedType) member.getGenericReturnType();
    Type[] types = type.getActualTypeArguments();
    String[] values = fields(key, types.length);
    Object[] fields = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      fields[i] = convert(values[i], types[i]);
    }
    return ((Class<?>) type.getRawType()).getConstructors()[0].newInstance(fields);
  }

  private void store(String key, String value) throws IOException {
    data.setProperty(key, value);
    if (dataFile != null) {
      try (Writer out = new FileWriter(dataFile, java.nio.charset.StandardCharsets.UTF_8)) {
        data.store(out, "appliance stand-in data");
      }
    }
  }

  private static Object convert(String text, Type type) {
    if (type == int.class || type == Integer.class) {
      return Integer.valueOf(text);
    } else if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(text);
    } else if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
      List<Object> list = new ArrayList<Object>();
      for (String item : text.isEmpty() ? new String[0] : text.split(",", -1)) {
        list.add(convert(item, ((ParameterizedType) type).getActualTypeArguments()[0]));
      }
      return list;
    }
    return text;
  }

  private static String join(List<?> values, String separator) {
    StringBuilder text = new StringBuilder();
    for (Object value : values) {
      text.append(text.length() > 0 ? separator : "").append(value);
    }
    return text.toString();
  }

  private static String field(Object clientObject, String name) throws ReflectiveOperationException {
    for (Class<?> c = clientObject.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(clientObject);
      } catch (NoSuchFieldException e) {
        // declared further up
      }
    }
    throw new NoSuchFieldException(name);
  }

  // ---- driving a client

  private static void drive(String[] args) throws Exception {
    DBusConnection bus = DBusConnection.getConnection(DBusConnection.SYSTEM);
    Class<? extends DBusInterface> type;
    String name;
    String path;
    int next;
    if (args[0].equals("--scanner")) {
      PortScannerObject scanner = new PortScannerObject();
      type = PortScanner.class;
      name = field(scanner, "busName");
      path = field(scanner, "objectPath");
      next = 1;
    } else {
      String[] client = args[1].split("/");
      type = KvmClient.class;
      name = "com.cydavik.kxus.kvm_client.id_" + client[0];
      path = "/com/cydavik/kxus/KvmClient/" + (client.length > 1 ? client[1] : "0");
      next = 2;
    }
    Method method = null;
    for (Method m : type.getMethods()) {
      if (m.getName().equals(args[next])) {
        method = m;
      }
    }
    if (method == null) {
      throw new IllegalArgumentException("No method " + args[next] + " in " + type.getName());
    }
    Type[] parameters = method.getGenericParameterTypes();
    Object[] values = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      values[i] = convert(args[next + 1 + i], parameters[i]);
    }
    Object result = method.invoke(bus.getRemoteObject(name, path, type), values);
    if (result instanceof Tuple) {
      System.out.println(join(Arrays.asList(((Tuple) result).getParameters()), " "));
    } else if (method.getReturnType() != void.class) {
      System.out.println(result);
    }
  }
}
