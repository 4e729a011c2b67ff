/*
 * Helpers of app packaging: the nodes of the deploy tree, and the export of the chosen
 * workbench/home-page schemes (portal_scheme) to the export folder. Each scheme found becomes one
 * SQL file (delete and insert of its rows, its multilingual rows included) named
 * portal_scheme_<id>.sql; portal_scheme.xml then lists the schemes exported with their SQL files.
 */
package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;

public class AppPackageUtil {

	private static final String PORTAL_SCHEME = "portal_scheme";
	private static final String PORTAL_SCHEME_XML = "portal_scheme.xml";

	private AppPackageUtil() {
	}

	/** A node of the deploy tree. */
	public static TreeNode geneConfNode(String parentId, String id, String text) {
		return new TreeNode(parentId, id, text);
	}

	/**
	 * Writes the schemes of the given ids under exportPath: one SQL file per scheme found (its name is
	 * added to sqlFileNames), then portal_scheme.xml listing them. An id with no scheme is skipped.
	 * @return whether the XML file was written (at least one scheme was found)
	 */
	public static boolean exportPageScheme(List<Long> schemeIds, String exportPath, List<String> sqlFileNames) {
		String table = EntityMetadataCache.getDataEntityType(PORTAL_SCHEME).getAlias();
		String langTable = table + "_l";
		File dir = new File(exportPath);
		dir.mkdirs();
		Element root = DocumentHelper.createElement("PortalSchemes");
		for (Long id : schemeIds) {
			List<Map<String, Object>> rows = rows("select * from " + table + " where fid = ?", id);
			if (rows.isEmpty()) {
				continue;
			}
			List<Map<String, Object>> langRows = rows("select * from " + langTable + " where fid = ? order by flocaleid", id);
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ").append(table).append(" WHERE fid = ").append(id).append(";\n");
			sql.append(insert(table, rows.get(0)));
			sql.append("DELETE FROM ").append(langTable).append(" WHERE fid = ").append(id).append(";\n");
			for (Map<String, Object> langRow : langRows) {
				sql.append(insert(langTable, langRow));
			}
			String fileName = PORTAL_SCHEME + "_" + id + ".sql";
			write(new File(dir, fileName), sql.toString());
			sqlFileNames.add(fileName);

			Element scheme = root.addElement("scheme");
			scheme.addAttribute("id", String.valueOf(id));
			scheme.addAttribute("number", text(rows.get(0).get("fnumber")));
			scheme.addAttribute("schemetype", text(rows.get(0).get("fschemetype")));
			for (Map<String, Object> langRow : langRows) {
				scheme.addElement("name").addAttribute("locale", text(langRow.get("flocaleid"))).setText(text(langRow.get("fname")));
			}
			scheme.addAttribute("sqlfile", fileName);
		}
		if (root.elements().isEmpty()) {
			return false;
		}
		Document doc = DocumentHelper.createDocument(root);
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(new File(dir, PORTAL_SCHEME_XML).toPath()), StandardCharsets.UTF_8)) {
			XMLWriter xml = new XMLWriter(out, OutputFormat.createPrettyPrint());
			xml.write(doc);
			xml.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private static List<Map<String, Object>> rows(String sql, Long id) {
		return DB.query(DBRoute.base, sql, new Object[] {id}, (ResultSet rs) -> {
			List<Map<String, Object>> list = new ArrayList<>();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
				}
				list.add(row);
			}
			return list;
		});
	}

	private static String insert(String table, Map<String, Object> row) {
		List<String> values = new ArrayList<>();
		for (Object v : row.values()) {
			values.add(literal(v));
		}
		return "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES (" + String.join(", ", values) + ");\n";
	}

	private static String literal(Object v) {
		if (v == null) {
			return "NULL";
		}
		if (v instanceof Number) {
			return v.toString();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "'1'" : "'0'";
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}

	private static String text(Object v) {
		return v == null ? "" : v.toString();
	}

	private static void write(File file, String content) {
		try {
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
