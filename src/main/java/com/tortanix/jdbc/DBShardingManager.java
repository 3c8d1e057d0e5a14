/*
 * Loads a sharding layout from an XML config once, when the class is initialized, into maps of
 * database servers, named instances, per-table shard counts and table creation scripts. It then
 * hands out pooled JDBC connections and shard table names from that layout. An instance is either
 * "single", which is served by its first route, or "router", whose table is split into tablesize
 * numbered tables spread over its sorted routes. A key string is hashed to a table index, and
 * table index i lives on route i modulo the route count; connection lookup, release, table naming
 * and table creation all use this same rule, so a caller must pass the same key or index to get
 * and to free a connection. The main method creates every configured database and then every
 * table.
 */
package com.tortanix.jdbc;

import com.baifendian.util.SimpleCrypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

 /**
  * 此工具类是分库分表的核心，封装了 获取db连接、生成表名的方法
  */
public class DBShardingManager {

    /**
     * Declared before the singleton field so it is already set when the eagerly built instance
     * logs during loading; static fields are initialized in textual order.
     */
    public static final Logger LOG = Logger.getLogger(DBShardingManager.class);

    /**
     * Resolved first as a classpath resource and, failing that, as a path relative to the working
     * directory.
     */
    private static final String DB_CONFIG_FILE = "../etc/dbconfig.xml";
    // db的jdbc驱动名称map， key 为数据库类型， value 为驱动类名
    private Map<String, String> drivers = new HashMap<String, String>();
    // 分库分表工具类实例
    private static DBShardingManager instance = new DBShardingManager();

    /**
     * 获得DBShardingManager单例
     * */
    public static DBShardingManager getInstance() {
        // The instance is built when the class is initialized, so a bad config surfaces as an
        // exception on first use of the class, not here.
        return instance;
    }

    /**
     * 私有构造，该类的对象不可以在类外实例化
     * */
    private DBShardingManager() {
        // Loading happens in the constructor, so every public method can assume the maps are
        // already filled.
        init();
    }

    /**
     * The four maps have no field initializers, so they are created here before loadConfig fills
     * them; the null checks keep existing maps if init runs again.
     */
    private void init() {
        // 保存所有db实例信息的map，key为db实例的唯一标识，比如task_list等
        if (dbInstances == null) {
            dbInstances = new HashMap<String, DBInstance>();
        }

        // 保存所有db信息的Map，key 为db的唯一标识
        if (dbServers == null) {
            dbServers = new HashMap<String, DBServer>();
        }

        // 保存分表数的map， key为表名，value为分区大小
        if (shardingTableSize == null) {
            shardingTableSize = new HashMap<String, Integer>();
        }

        // 保存表的创建脚本的map, key为表名，value为生成该表的脚本
        if (tableCreator == null) {
            tableCreator = new HashMap<String, String>();
        }

        // 加载db 配置文件中的所有db，table实例信息
        loadConfig();
    }

    /**
     * 加载指定配置文件
     * 
     * @param file 配置文件路径
     * @return
     */
    private Document load(String file) {
        // The classpath takes priority; the file system is tried only when no resource of that
        // name exists.
        InputStream instr = DBShardingManager.class.getClassLoader().getResourceAsStream(file);
        if (instr == null) {
            try {
                File f = new File(file);
                if (f.exists()) {
                    instr = new FileInputStream(f);
                }
            } catch (SecurityException e) {
                LOG.error("security manager may forbid access to the local file system", e);
            } catch (FileNotFoundException e) {
                LOG.error(file + " not found", e);
            }
        }
        try {
            // Parses with jsoup's lenient HTML parser as UTF-8, and tags are later found by name
            // through select. Any failure, including a missing file, ends in the catch and makes
            // the method return null, which loadConfig turns into an exception.
            return Jsoup.parse(instr, "utf8", file);
        } catch (Exception e) {
            LOG.error("read " + file + " error", e);
        } finally {
            // The stream is closed in every case, because the parsed Document no longer needs it.
            try {
                if (instr != null)
                    instr.close();
            } catch (IOException e) {
                LOG.error("read " + file + " error", e);
            }
        }
        return null;
    }

    /**
     * 加载db 配置文件中的所有db，table实例信息
     */
    private void loadConfig() {
        // The order below matters: drivers, then servers, then instances whose routes look servers
        // up by name, then table scripts.
        Document doc = load(DB_CONFIG_FILE);
        if (doc == null) {
            throw new RuntimeException("load db config error!");
        }

        // load driver
        Elements elems = doc.select("driver");
        if (elems == null || elems.size() == 0) {
            throw new RuntimeException("<driver/> config is empty, please config right driver");
        }

        for (int i = 0; i < elems.size(); i++) {
            Element elem = elems.get(i);
            // Keyed by dbtype, which is later looked up with a server's dbtype to pick the driver
            // class; a repeated dbtype keeps the last value.
            drivers.put(elem.attr("dbtype"), elem.attr("value"));
        }

        // Must run before the instance loop, since each route resolves its db attribute against
        // dbServers.
        loadDbServers(doc);

        Elements instanceElems = doc.select("instance");
        for (int i = 0; i < instanceElems.size(); i++) {
            DBInstance dbInstance = new DBInstance();
            Element instanceElem = instanceElems.get(i);
            String name = instanceElem.attr("name");
            dbInstance.setName(name);
            String type = instanceElem.attr("type");
            dbInstance.setType(type);
            // Only "single" and "router" are accepted, compared case-insensitively; any other
            // value aborts loading.
            if (!type.equalsIgnoreCase("single")) {
                if (!type.equalsIgnoreCase("router")) {
                    throw new RuntimeException(
                            "invalid instance type. type should be 'router' or 'singler', but the type is " + type);
                }
                String table = instanceElem.attr("table");
                String tSize = instanceElem.attr("tablesize");
                if (strIsEmpty(table) || strIsEmpty(tSize)) {
                    throw new RuntimeException("<instance type=router> 's param is invalid. table or size is empty.");
                }
                // tablesize must be a decimal integer, or NumberFormatException aborts loading.
                // The same number goes into the instance and into shardingTableSize keyed by table
                // name, which keeps table naming and routing consistent.
                int size = Integer.parseInt(tSize);
                dbInstance.setTable(table);
                dbInstance.setSize(size);
                shardingTableSize.put(table, size);
            }
            // Both instance types need at least one route; a single instance uses only the first
            // one after sorting.
            Elements routeElems = instanceElem.select("route");
            if (routeElems == null || routeElems.size() == 0) {
                throw new RuntimeException(
                        "<instance type=router> 's config param is invalid. route field can not be empty");
            }

            List<Route> routes = new ArrayList<Route>();
            for (int j = 0; j < routeElems.size(); j++) {
                Route route = new Route();
                Element routeElem = routeElems.get(j);
                String db = routeElem.attr("db");

                // Looks the server up by db name; an unknown or empty name finds no server and
                // throws here.
                DBServer dbServer = dbServers.get(db);
                // route 的 db 必须对应一个已配置的 db server
                if (dbServer == null) {
                    throw new RuntimeException("<route> param is invalid. index or db is empty,  or size is not numeric");
                } else {
                    route.setDbName(db);
                    route.setDbServer(dbServer);
                }

                if (strIsEmpty(db)) {
                    throw new RuntimeException("<route> param is invalid. db is empty");
                }
                // Only router routes carry an index; single routes leave it unset.
                if ("router".equalsIgnoreCase(type)) {
                    String index = routeElem.attr("index");
                    if (strIsEmpty(index)) {
                        throw new RuntimeException("<route> param is invalid. index is empty,  or is not numeric, index="
                                + index);
                    }
                    route.setIndex(Integer.parseInt(index));
                }

                routes.add(route);
            }

            // 按 Route 的自然顺序排序
            Collections.sort(routes);
            dbInstance.setRoutes(routes);
            // A later instance with the same name replaces an earlier one.
            dbInstances.put(name, dbInstance);
        }

        // load table creator。 表的创建脚本
        Elements tableElems = doc.select("table");
        for (int i = 0; i < tableElems.size(); i++) {
            Element elem = tableElems.get(i);
            String tableName = elem.attr("name");
            // The element's text is the CREATE script; its placeholder is replaced by each shard
            // table name during table creation.
            String creator = elem.text();
            tableCreator.put(tableName, creator);
        }

        LOG.info("load and cache dbInstanceMap successfully, dbInstanceMap ->" + dbInstances);
        LOG.info("load and cache shardingTableSize successfully, shardingTableSize ->" + shardingTableSize);
    }

    /**
     * 加载所有db 详细信息，保存到Map，key 为db 的唯一标识
     * 
     * @param doc
     */
    private void loadDbServers(Document doc) {
        // load all db servers;
        Elements dbElems = doc.select("db");
        // At least one db element is required.
        if (dbElems == null || dbElems.size() == 0) {
            throw new RuntimeException("single instance should has child node of server, but there is no server nodes");
        }

        for (int i = 0; i < dbElems.size(); i++) {
            Element dbElem = dbElems.get(i);
            DBServer dbServer = new DBServer();
            String name = dbElem.attr("name");
            String host = dbElem.attr("host");
            String port = dbElem.attr("port");
            String charset = dbElem.attr("charset");
            String user = dbElem.attr("user");
            String password = dbElem.attr("password");
            // The stored attribute is decrypted before the emptiness check, so that check applies
            // to the decrypted password.
            password = SimpleCrypto.decrypt(password);
            String dbtype = dbElem.attr("dbtype");
            String database = dbElem.attr("database");
            String maxconn = dbElem.attr("maxconn");
            // Every attribute except name must be non-blank; maxconn must also parse as an integer
            // below.
            if (strIsEmpty(host) || strIsEmpty(port) || strIsEmpty(charset) || strIsEmpty(user)
                    || strIsEmpty(password) || strIsEmpty(dbtype) || strIsEmpty(database) || strIsEmpty(maxconn)) {
                throw new RuntimeException("db server config param is invalid. some fields are empty");
            }

            dbServer.setHost(host);
            dbServer.setPort(port);
            dbServer.setCharset(charset);
            dbServer.setUser(user);
            dbServer.setPassword(password);
            dbServer.setDbtype(dbtype);
            dbServer.setDatabase(database);
            dbServer.setMaxConn(Integer.parseInt(maxconn));
            dbServer.setName(name);

            // Servers are keyed by the name attribute, which routes reference through their db
            // attribute; a repeated name replaces the earlier server.
            dbServers.put(name, dbServer);
        }
    }

    /**
     * 保存所有db实例信息的map，key为db实例的唯一标识，比如task_list等
     */
    private Map<String, DBInstance> dbInstances;

    /**
     * 保存所有db信息的Map，key 为db的唯一标识
     */
    private Map<String, DBServer> dbServers;

    /**
     * 保存所有分表数的Map，key 为表名
     */
    private Map<String, Integer> shardingTableSize;

    /**
     * 保存表创建脚本的Map，key为表名
     */
    private Map<String, String> tableCreator;

    /**
     * 获取所有的分区信息
     * 
     * @return
     */
    public Map<String, DBInstance> getBbInstanceMap() {
        // Reloads only when the map is empty; loadConfig adds to the existing maps rather than
        // replacing them.
        if (dbInstances == null || dbInstances.size() == 0) {
            loadConfig();
        }
        return dbInstances;
    }

    /**
     * 获取表分区的大小
     * 
     * @param tableName
     * @return
     */
    private int getTableShardingSize(String tableName) {
        // Because of auto-unboxing, a table never configured as a router table gives a
        // NullPointerException here.
        return shardingTableSize.get(tableName);
    }

    /**
     * 初始化连接链接池
     */
    private void initAllConnManagers() {
        // Walks every instance and makes sure the shared pool has an entry for its server,
        // skipping instances without one.
        Map<String, DBInstance> instances = getBbInstanceMap();
        for (Map.Entry<String, DBInstance> entry : instances.entrySet()) {
            DBInstance dbInstance = entry.getValue();
            DBServer server = dbInstance.getServer();
            if (server == null) {
                continue;
            }
            DBConnectionManager manager = getConnManager(server);
            if (manager == null) {
                LOG.warn("dbconnection manager is null, dbConfig -> " + dbInstance);
            }
        }
    }

    /**
     * 校验db实例，如果有，则删除，创建（根据参数）。
     * 
     * @param drop 是否删除已有db
     */
    public void checkAndCreateDatabases(boolean drop) {
        // Each server gets its own fresh DBConnectionManager rather than the shared one, because
        // this URL has no database name, so it can connect before the database exists.
        Collection<DBServer> servers = dbServers.values();
        for (DBServer server : servers) {
            DBConnectionManager dbm = new DBConnectionManager();
            dbm.setDBDrivers(drivers.get(server.getDbtype()));
            // 创建指向 jdbc:dbtype://host:port/ 的连接池，连接名为 指定的conName
            String url = "jdbc:" + server.getDbtype() + "://" + server.getHost() + ":" + server.getPort() + "/";
            dbm.setDBParams(server.getName(), url, server.getUser(), server.getPassword(), server.getMaxConn());
            Connection conn = dbm.getConnection(server.getName());
            try (Statement st = conn.createStatement()) {
                if (drop) {
                    // With drop set, the database is removed first, so the CREATE below rebuilds
                    // it empty.
                    st.executeUpdate("drop database  if exists " + server.getDatabase());
                }
                // Always creates with the utf8 character set; IF NOT EXISTS leaves an existing
                // database untouched when drop is false.
                st.executeUpdate("CREATE DATABASE IF NOT EXISTS " + server.getDatabase() + "  DEFAULT CHARACTER SET utf8 ");
            } catch (SQLException e) {
                // SQL errors are only logged, and the connection is still released after the
                // block.
                LOG.warn("create database error,database instance->" + server, e);
            }
            dbm.freeConnection(server.getName(), conn);
        }
    }

    /**
     * 校验表实例，如果有，则删除，创建（根据参数）。
     * 
     * @param drop 是否删除已有表 实例
     */

    public void checkAndCreateTables(boolean drop) {
        // Router instances get shard tables over JDBC, but only when a creation script exists for
        // their table; single instances instead run an external install script once per route.
        Collection<DBInstance> instances = dbInstances.values();
        for (DBInstance instance : instances) {
            //route 类型的 instance
            if (instance.getType().equalsIgnoreCase("router")) {
                if (tableCreator.get(instance.getTable()) != null)
                    checkAndCreateTables(instance, drop);
            } else if (instance.getType().equalsIgnoreCase("single")) {
                List<Route> dbRoutes = instance.getRoutes();
                for (Route route : dbRoutes) {
                    DBServer dbserver = route.getDbServer();
                    // Builds the command line from the route's server host, user, password, port
                    // and database.
                    String cmd = new StringBuffer().append("sh installDB.sh -h ").append(dbserver.getHost()).append(" -u ")
                            .append(dbserver.getUser()).append(" -p").append(dbserver.getPassword()).append(" -P")
                            .append(dbserver.getPort()).append(" -d ").append(dbserver.getDatabase()).toString();
                    try {
                        Process p = Runtime.getRuntime().exec(cmd);
                        InputStream is = p.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);
                        String line = null;
                        StringBuffer sb = new StringBuffer();
                        // Standard output is read to the end before waitFor, since a child process
                        // can stall once its output pipe fills.
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        int exitVal = p.waitFor();
                        // 日志中隐藏密码
                        String logCmd = cmd.replace(" -p" + dbserver.getPassword(), " -p******");
                        LOG.info(", Exit Value for command [" + logCmd + "] is: " + exitVal + ",value : " + sb.toString());
                    } catch (IOException e) {
                        // I/O and interruption errors are printed, and the loop moves on to the
                        // next route.
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * 校验指定表的实例，如果有，则删除，创建（根据参数）。
     * 
     * @param table 表名
     * @param drop 是否删除已有表 实例
     */
    private void checkAndCreateTables(String table, boolean drop) {
        // A blank name is only logged.
        if (strIsEmpty(table)) {
            LOG.info("error tablename -> " + table);
        }

        Collection<DBInstance> instances = dbInstances.values();
        for (DBInstance instance : instances) {
            if (instance.getType().equalsIgnoreCase("router")) {
                // Table names match case-insensitively; every router instance with that table and
                // a script is processed.
                if (table.equalsIgnoreCase(instance.getTable()) && tableCreator.get(instance.getTable()) != null)
                    checkAndCreateTables(instance, drop);
            }
        }

    }

    /**
     * @param instance 分库分表的db实例
     * @param drop 是否删除已有表 实例
     */
    private void checkAndCreateTables(DBInstance instance, boolean drop) {
        // Routes are in their sorted order, which is the same order getConnection indexes into.
        List<Route> dbRoutes = instance.getRoutes();
        String table = instance.getTable();
        int size = instance.getSize();

        System.out.println(size);
        int dbSize = dbRoutes.size();
        // n is the current route's position, so route n creates exactly the tables whose index
        // modulo the route count is n; with 10 tables and 3 routes, route 1 handles tables 1, 4
        // and 7.
        int n = 0;
        for (Route route : dbRoutes) {
            String name = route.getDbName();
            DBConnectionManager manager = getConnManager(route.getDbServer());
            // Uses the shared pool, whose URL names the database, so show tables lists that
            // database.
            Connection connection = manager.getConnection(name);
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = connection.createStatement();
                rs = stmt.executeQuery("show tables");
                // Marks which table indexes already exist on this route.
                BitSet set = new BitSet(size);
                while (rs.next()) {
                    // Reads the MySQL column label Tables_in_<database> that show tables returns.
                    String tableName = rs.getString("Tables_in_" + route.getDbServer().getDatabase());
                    if (tableName.startsWith(table + "_")) {
                        // The suffix after "table_" is the index. Leading zeros are stripped but
                        // one digit is always kept, so "_007" gives 7 and "_000" gives 0.
                        String index = tableName.substring(table.length() + 1);
                        if (!strIsEmpty(index)) {
                            while (index.startsWith("0") && index.length() != 1) {
                                index = index.substring(1);
                            }
                            int idx = Integer.parseInt(index);
                            set.set(idx, true);

                        }
                    }
                }

                // A table is created when drop is set or the table is missing, and only when it
                // belongs to this route.
                for (int i = 0; i < size; i++) {
                    if ((drop || !set.get(i)) && i % dbSize == n) {
                        // With size 16, index 5 gives table_005.
                        String tableName = table + "_" + replenishSuffixWith0(size, i) + i;
                        boolean res = false;
                        if (drop) {
                            res = stmt.execute("drop table if exists " + tableName);
                            // 当res==false 返回更新的记录个数
                            if (res)
                                LOG.info("drop table successfully, tableName=" + tableName);
                        }
                        // Every "@#@#@" placeholder in the script is replaced by the shard table
                        // name.
                        String creator = tableCreator.get(table).replace("@#@#@", tableName);
                        System.out.println(creator);
                        res = stmt.execute(creator);
                        // 当res==false 返回更新的记录个数
                        if (res)
                            LOG.info("create table successfully, tableName=" + tableName);
                    }

                }
            } catch (SQLException e) {
                // An SQL error stops this route's work, but the finally block still releases the
                // connection and the loop continues.
                e.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (connection != null) {
                        // Returned to the pool under the route's db name, which equals the server
                        // name used as the pool key.
                        manager.freeConnection(name, connection);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Advanced even after an error, so the next route keeps its position.
            n++;
        }
    }

    /**
     * Databases are created before tables, because table creation connects to each database by
     * name. The optional first argument is parsed with Boolean.parseBoolean, so "true" in any case
     * turns on dropping.
     */
    public static void main(String[] args) {
        boolean dropflag = false;
        if (args.length > 0) {
            dropflag = Boolean.parseBoolean(args[0]);
        }
        // create all databases instance
        DBShardingManager.getInstance().checkAndCreateDatabases(dropflag);

        // create all tables
        DBShardingManager.getInstance().checkAndCreateTables(dropflag);
    }

    /**
     * 获取db连接池管理器，未初始化时按server 配置初始化连接池
     * 
     * @param server 数据库连接服务信息
     * @return
     */
    private DBConnectionManager getConnManager(DBServer server) {
        if (server == null) {
            throw new RuntimeException("param exception, server is null");
        }

        // One shared manager holds every pool, keyed by server name; a pool is registered only the
        // first time a server is seen.
        DBConnectionManager manager = DBConnectionManager.getInstance();
        if (manager.hasInitialized(server.getName())) {
            return manager;
        }
        manager.setDBDrivers(drivers.get(server.getDbtype()));
        // Unlike the URL used for database creation, this one names the database and passes the
        // server's charset as characterEncoding.
        String url = "jdbc:" + server.getDbtype() + "://" + server.getHost() + ":" + server.getPort() + "/"
                + server.getDatabase() + "?characterEncoding=" + server.getCharset();
        manager.setDBParams(server.getName(), url, server.getUser(), server.getPassword(), server.getMaxConn());
        LOG.info("initlized dbconnection pool, url -> " + url);
        return manager;
    }

    private int hash(String bizStr, int size) {
        // Lowercases first, so keys that differ only in case map to the same table.
        String md5 = calcMD5(bizStr.toLowerCase());
        String head = md5.substring(0, 8);
        // The first 8 hex digits give a non-negative value up to 2^32-1 in a long, so the result
        // is in 0..size-1; for example, a head of "0000000a" with size 8 gives 10 % 8 = 2.
        return (int) (Long.parseLong(head, 16) % size);
    }

    /**
     * 字符串是否为空
     * 
     * @param string 待比较字符串
     * @return
     */
    static boolean strIsEmpty(String string) {
        // Blank means null or whitespace only.
        if (string == null || string.trim().length() == 0)
            return true;
        else
            return false;
    }

    /**
     * 表的分区号前补0，补足三位
     * 
     * @param size 表的总个数
     * @param tableIndex 表的 分区号
     * @return
     */
    static String replenishSuffixWith0(int size, int tableIndex) {
        // Pads the index to three digits: 7 gets "00" (007), 42 gets "0" (042), and 100 or more
        // gets nothing.
        if (tableIndex < 10)
            return "00";
        if (tableIndex < 100)
            return "0";
        return "";
    }

    private Connection getConnection(DBServer server) {
        // The pool is registered lazily by getConnManager on first use.
        Connection conn = getConnManager(server).getConnection(server.getName());
        // This retries every 2 seconds until the pool returns a connection. It never returns null
        // and blocks while the server is unreachable, until the thread is interrupted.
        while (conn == null) {
            LOG.warn(" get db connection failed, dbserver -> " + server);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("interrupted while getting db connection, dbserver -> " + server, e);
            }
            conn = getConnManager(server).getConnection(server.getName());
        }

        return conn;
    }

    /**
     * 释放连接
     * 
     * @param dbServer 数据库连接服务信息
     * @param conn 数据库连接器
     */
    private void freeConnection(DBServer dbServer, Connection conn) {
        getConnManager(dbServer).freeConnection(dbServer.getName(), conn);
    }

    /**
     * 获取数据库的分区个数
     * 
     * @param conName 数据库实例名称
     * @return
     */
    public int getShardingTableSize(String conName) {
        // Keyed by instance name, not table name.
        DBInstance dbInstance = dbInstances.get(conName);
        if (dbInstance == null) {
            throw new RuntimeException("Exception, there is none dbinstance named by " + conName);
        }
        return dbInstance.getSize();
    }

    /**
     * 获取数据库实例下面数据库个数
     * 
     * @param conName 数据库实例名称
     * @return
     */
    public int getShardingDBSize(String conName) {
        DBInstance dbInstance = dbInstances.get(conName);
        if (dbInstance == null) {
            throw new RuntimeException("there is none dbinstance named by " + conName);
        }
        // Counts routes, which is the modulus used to pick a database.
        return dbInstance.getRoutes().size();
    }

    /**
     * 获取分库分表的 连接链接
     * 
     * conName sharding数据库对应的conName
     * 
     * tableIndex 分表id
     * 
     * @return 连接链接
     */
    public Connection getConnection(String conName, int tableIndex) {
        DBInstance dbInstance = dbInstances.get(conName);

        if (dbInstance.getType().equalsIgnoreCase("router")) {
            int size = dbInstance.getSize();
            // A router index must be below the instance's tablesize.
            if (tableIndex >= size) {
                throw new RuntimeException("table index out of bound, table sharding size is" + size
                        + ", but table_index=" + tableIndex);
            }

            // The table index picks a route by modulo: with 16 tables and 4 routes, index 9 goes
            // to route 1.
            int dbIndex = tableIndex % dbInstance.getRoutes().size();
            Route route = dbInstance.getRoutes().get(dbIndex);
            return getConnection(route.getDbServer());
        }

        throw new RuntimeException("Error, the biz conName is not a sharding database, conName -> " + conName);
    }

    /**
     * 获取分库分表的 连接链接
     * 
     * conName sharding数据库对应的conName
     * 
     * bizStr 分表字段的值
     * 
     * @return 连接链接
     */
    public Connection getConnection(String conName, String bizStr) {

        // A blank key is rejected before any lookup.
        if (strIsEmpty(bizStr)) {
            throw new RuntimeException("there is none dbInstance named by " + conName);
        }

        DBInstance dbInstance = dbInstances.get(conName);
        if (dbInstance == null) {
            throw new RuntimeException("there is none dbInstance named by " + conName);
        }

        if ("router".equalsIgnoreCase(dbInstance.getType())) {
            // Hashes to a table index first and then takes it modulo the route count, so the
            // chosen database is the one holding the table that getTableName returns for the same
            // key.
            int dbIndex = hash(bizStr, dbInstance.getSize()) % dbInstance.getRoutes().size();
            Route route = dbInstance.getRoutes().get(dbIndex);
            return getConnection(route.getDbServer());
        }

        throw new RuntimeException("Exception, the biz conName is not a sharding database, conName -> " + conName);
    }

    /**
     * 非分库分表的db连接，直接从连接池获取
     * 
     * @param conName 数据库实例名称
     * @return
     */
    public Connection getConnection(String conName) {
        DBInstance dbInstance = dbInstances.get(conName);
        if (dbInstance == null) {
            throw new RuntimeException("Exception, there is none dbinstance named by " + conName);
        }

        if ("router".equalsIgnoreCase(dbInstance.getType())) {
            throw new RuntimeException(
                    "Exception, the biz conName is a sharding database, another param ( bisstr, tableindex) is needed, conName -> "
                            + conName);
        }

        // Single instances always use their first route.
        return getConnection(dbInstance.getRoutes().get(0).getDbServer());
    }

    /**
     * 释放连接
     * 
     * @param conName 数据库实例名称
     * @param tableIndex 分表id
     * @param conn 链接器
     */
    public void freeConnection(String conName, int tableIndex, Connection conn) {
        DBInstance instance = dbInstances.get(conName);
        if (instance == null) {
            throw new RuntimeException("Exception, there is none dbinstance named by " + conName);
        }

        if ("router".equalsIgnoreCase(instance.getType())) {
            // Must be given the same tableIndex used to obtain the connection, so the connection
            // goes back to the pool it came from.
            int dbIndex = tableIndex % instance.getRoutes().size();
            Route route = instance.getRoutes().get(dbIndex);
            freeConnection(route.getDbServer(), conn);
            return;
        }

        throw new RuntimeException("Exception, the biz conName is not a sharding database, conName -> " + conName);
    }

    /**
     * 释放连接
     * 
     * @param conName 数据库实例名称
     * @param tableIndex 分表id
     * @param conn 链接器
     * @param stmt 待关闭的statement
     * @param rs 数据结果集
     */
    public void freeConnection(String conName, int tableIndex, Connection conn, Statement stmt, ResultSet rs) {
        try {
            // Closes the result set before its statement; close errors are only logged, and the
            // connection is still released.
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.warn(e);
        }

        freeConnection(conName, tableIndex, conn);
    }

    /**
     * 释放连接
     * 
     * @param conName 数据库实例名称
     * @param tableIndex 分表id
     * @param conn 链接器
     * @param stmt 待关闭的statement
     */
    public void freeConnection(String conName, int tableIndex, Connection conn, Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.warn(e);
        }

        freeConnection(conName, tableIndex, conn);
    }

    /**
     * 释放连接
     * 
     * @param conName 数据库实例名称
     * @param bizStr 某个表某个分区字段对应的值
     * @param conn 链接器
     */
    public void freeConnection(String conName, String bizStr, Connection conn) {
        DBInstance instance = dbInstances.get(conName);
        if (instance == null) {
            throw new RuntimeException("there is none dbinstance named by " + conName);
        }
        if ("router".equalsIgnoreCase(instance.getType())) {
            // Recomputes the same hash as getConnection, so the same bizStr must be passed to
            // return the connection to its own pool.
            int tableIndex = hash(bizStr, instance.getSize());
            int dbIndex = tableIndex % instance.getRoutes().size();
            Route route = instance.getRoutes().get(dbIndex);
            freeConnection(route.getDbServer(), conn);
            return;
        }
        throw new RuntimeException("Exception, the biz conName is not a sharding database, conName -> " + conName);
    }

    /**
     * 释放连接
     * 
     * @param conName 数据库实例名称
     * @param bizStr 某个表某个分区字段对应的值
     * @param conn 链接器
     * @param stmt 待关闭的statement
     * @param rs 数据结果集
     */
    public void freeConnection(String conName, String bizStr, Connection conn, Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.warn(e);
        }

        freeConnection(conName, bizStr, conn);
    }

    /**
     * 释放连接
     * 
     * @param conName 数据库实例名称
     * @param bizStr 某个表某个分区字段对应的值
     * @param conn 链接器
     * @param stmt 待关闭的statement
     */
    public void freeConnection(String conName, String bizStr, Connection conn, Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.warn(e);
        }

        freeConnection(conName, bizStr, conn);
    }

    /**
     * 释放连接, 用于非分库分表的db实例
     * 
     * @param conName 数据库实例名称
     * @param conn 链接器
     */
    public void freeConnection(String conName, Connection conn) {
        DBInstance instance = dbInstances.get(conName);
        // Rejects router instances, which need a key or an index to find their pool.
        if ("router".equalsIgnoreCase(instance.getType())) {
            throw new RuntimeException(
                    "Exception, the biz conName is a sharding database, another param ( bisstr, tableindex) is needed, conName -> "
                            + conName);
        }
        // Single instances were served from their first route, so the connection is returned
        // there.
        Route route = instance.getRoutes().get(0);
        freeConnection(route.getDbServer(), conn);
    }

    /**
     * 释放连接, 用于非分库分表的db实例
     * 
     * @param conName 数据库实例名称
     * @param conn 链接器
     * @param stmt 待关闭的statement
     * @param rs 数据结果集
     */
    public void freeConnection(String conName, Connection conn, Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.warn(e);
        }

        freeConnection(conName, conn);
    }

    /**
     * 释放连接, 用于非分库分表的db实例
     * 
     * @param conName 数据库实例名称
     * @param conn 链接器
     * @param stmt 关闭statement对象
     */
    public void freeConnection(String conName, Connection conn, Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.warn(e);
        }

        freeConnection(conName, conn);
    }

    /**
     * 由分表id得到分表的表名
     * 
     * @param table 表名
     * @param tableIndex 分表id
     * @return
     */
    public String getTableName(String table, int tableIndex) {
        StringBuilder tableName = (new StringBuilder()).append(table).append("_");
        // Only router tables have a shard size, so this works only for them.
        int size = getTableShardingSize(table);
        if (tableIndex >= size) {
            throw new RuntimeException("table index out of bound, sharding_size=" + size + ", but table_index="
                    + tableIndex);
        }

        // For example, table itemlist with size 16 and index 5 yields itemlist_005.
        return tableName.append(replenishSuffixWith0(size, tableIndex)).append(tableIndex).toString();
    }

    /**
     * 由分区字段的值得到表名
     * 
     * @param table 表名
     * @param bizStr 某张表某个分区字段对应的值
     * @return
     */
    public String getTableName(String table, String bizStr) {
        StringBuilder tableName = (new StringBuilder()).append(table).append("_");
        int size = getTableShardingSize(table);
        // hash keeps the index below size, so no bound check is needed here.
        int tableIndex = hash(bizStr, size);
        return tableName.append(replenishSuffixWith0(size, tableIndex)).append(tableIndex).toString();
    }

    public static void main2(String[] args) throws SQLException {
        PropertyConfigurator.configure("/home/devuser/dev/crawldispatch/conf/log4j.properties");
        // Runs 20 threads of 50 lookups each against the task_list instance, exercising concurrent
        // get, query and release by key.
        for (int j = 0; j < 20; j++) {
            final int threadNo = j;
            Thread t = new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < 50; i++) {

                        String url = "http://wuxi.deals.example/" + threadNo + "_" + i;
                        String bizStr = "Cdida_" + url;
                        Connection conn = null;
                        Statement stmt = null;
                        ResultSet rs = null;
                        try {
                            conn = getInstance().getConnection("task_list", bizStr);
                            String table = getInstance().getTableName("itemlist", bizStr);
                            System.out.println(table);
                            stmt = conn.createStatement();
                            rs = stmt.executeQuery("select * from " + table + " where listurl='" + url + "'");
                            if (rs.next()) {
                                System.out.println(rs.getInt("rid"));
                            }
                        } catch (Exception e) {
                            System.out.println(e);
                        } finally {
                            // Released in finally with the same key, closing the result set and
                            // statement first.
                            getInstance().freeConnection("task_list", bizStr, conn, stmt, rs);
                        }
                        System.out.println(threadNo + "---" + i);
                    }
                }
            };
            t.start();
        }
    }

    public static String calcMD5(String data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            // The bytes come from the platform default charset; the 16-byte digest becomes 32
            // lowercase hex digits.
            return toHexString(md.digest(data.getBytes()));
        } catch (Exception x) {
            LOG.warn("calc MD5 error, msg:" + x.getMessage());
            return "";
        }
    }

    public static String toHexString(byte[] b) {
        StringBuffer s = new StringBuffer(2 * b.length);
        for (int i = 0; i < b.length; i++) {
            // Masking to 0..255 undoes Java's signed bytes before the byte is split into high and
            // low nibbles, so byte 0xA5 becomes "a5".
            int v = b[i] & 0xFF;
            s.append((char) _hexChars[v >> 4]);
            s.append((char) _hexChars[v & 0xF]);
        }
        return s.toString();
    }

    /**
     * ASCII hex digits indexed by nibble value.
     */
    private static final byte[] _hexChars = "0123456789abcdef".getBytes();

}
