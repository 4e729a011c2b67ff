/*
 * Stands in for the host platform: the metadata XML serializer. The stand-in's deploy package is
 *   <DeployMetadata id=".." masterId="..">
 *     <DesignMeta id=".." number=".." isv=".." inheritPath=".." devType=".." modelType=".." parentId=".." masterId="..">
 *       <Name locale="zh_CN">..</Name>
 *     </DesignMeta>
 *   </DeployMetadata>
 * A malformed text throws OrmException.
 */
package kd.bos.dataentity.serialization;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;

public class DcxmlSerializer {
    private final Object binder;
    private boolean ignorePk;

    public DcxmlSerializer(Object binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignore) {
        this.ignorePk = ignore;
    }

    public Object deserializeFromString(String content, Object target) {
        // Only deploy packages can be read in this stub, and any other binder throws, whereas the
        // host serializer reads whichever metadata types its binder maps.
        if (binder != DeployMetadata.class) {
            throw new OrmException("no binder for " + binder);
        }
        Element root;
        try {
            SAXReader reader = new SAXReader();
            root = reader.read(new StringReader(content)).getRootElement();
        } catch (DocumentException | RuntimeException e) {
            throw new OrmException("not a metadata document: " + e.getMessage());
        }
        if (!"DeployMetadata".equals(root.getName())) {
            throw new OrmException("not a deploy package: " + root.getName());
        }
        DeployMetadata d = new DeployMetadata();
        d.setId(root.attributeValue("id"));
        d.setMasterId(root.attributeValue("masterId"));
        for (Element e : root.elements("DesignMeta")) {
            DesignMeta m = new DesignMeta();
            m.setId(e.attributeValue("id"));
            m.setNumber(e.attributeValue("number"));
            m.setIsv(e.attributeValue("isv"));
            m.setInheritPath(e.attributeValue("inheritPath"));
            m.setDevType(e.attributeValue("devType"));
            m.setModelType(e.attributeValue("modelType"));
            m.setParentId(e.attributeValue("parentId"));
            m.setMasterId(e.attributeValue("masterId"));
            LocaleString name = new LocaleString();
            for (Element n : e.elements("Name")) {
                name.put(n.attributeValue("locale", "zh_CN"), n.getText());
            }
            m.setName(name.isEmpty() ? null : name);
            d.getDesignMetas().add(m);
        }
        return d;
    }

    /** The stand-in's own writer of a deploy package. */
    public static String write(DeployMetadata d) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("DeployMetadata");
        attr(root, "id", d.getId());
        attr(root, "masterId", d.getMasterId());
        for (Object o : d.getDesignMetas()) {
            DesignMeta m = (DesignMeta) o;
            Element e = root.addElement("DesignMeta");
            attr(e, "id", m.getId());
            attr(e, "number", m.getNumber());
            attr(e, "isv", m.getIsv());
            attr(e, "inheritPath", m.getInheritPath());
            attr(e, "devType", m.getDevType());
            attr(e, "modelType", m.getModelType());
            attr(e, "parentId", m.getParentId());
            attr(e, "masterId", m.getMasterId());
            if (m.getName() != null) {
                m.getName().forEach((k, v) -> e.addElement("Name").addAttribute("locale", k).setText(v == null ? "" : v));
            }
        }
        return doc.asXML();
    }

    private static void attr(Element e, String name, String value) {
        if (value != null) {
            e.addAttribute(name, value);
        }
    }
}
