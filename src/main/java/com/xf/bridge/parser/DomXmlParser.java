/*
 * Parses an XML asset into a DOM once, in the constructor, and turns parts of it into maps and
 * lists. These are the direct children of the first common element as tag-to-text pairs, every
 * module element as a nested map, and the item elements under the first payments element. Each
 * public method reads from rootElement, which stays null if both the plain and the decoded parse
 * fail.
 */
package com.xf.bridge.parser;

import android.util.Base64;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.xf.bridge.tool.ActivityTool;
import com.xf.bridge.tool.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DomXmlParser {
    private String filePath="";
    private Element rootElement=null;
    public DomXmlParser(String xmlFileName){
        filePath=xmlFileName;
        rootElement=getXmlRootElement();
    }
    private Element getXmlRootElement(){
        Element root=null;
        DocumentBuilderFactory domFactory=DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder=domFactory.newDocumentBuilder();
            Document document=builder.parse(ActivityTool.getAssetManager().open(filePath));
            root=document.getDocumentElement();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Plain parse failed: the asset may be Base64 encoded
        if(root==null){
            try {
                DocumentBuilder builder=domFactory.newDocumentBuilder();
                // The asset is opened a second time and read fully. It is then Base64-decoded,
                // turned into a String with the platform charset and back into bytes before
                // parsing.
                Document document=builder.parse(new ByteArrayInputStream(new String(Base64.decode(Utils.InputStreamToByte(ActivityTool.getAssetManager().open(filePath)),Base64.DEFAULT)).getBytes()));
                root=document.getDocumentElement();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        return root;
    }

    /**
     * Keeps only element nodes, in document order, dropping text, comment and other node types.
     */
    private ArrayList filterElementNodeFromNodeList(NodeList list){
        ArrayList elementNodes=new ArrayList<>();
        int size=list.getLength();
        for(int i=0;i<size;i++){
            Node mNode=list.item(i);
            if(mNode.getNodeType()== Node.ELEMENT_NODE){
                elementNodes.add(mNode);
            }
        }
        return elementNodes;
    }
    private ArrayList getChildElementNodes(Element parent,String childNodeName){
        if(parent==null){
            Log.d("BridgeEntry","...element is null...");
            return null;
        }
        // getElementsByTagName matches descendants at any depth, not only direct children, so
        // nested elements with this tag are included.
        NodeList list=parent.getElementsByTagName(childNodeName);
        return filterElementNodeFromNodeList(list);
    }
    private ArrayList getElementNodesFromRoot(String tagName){
        return getChildElementNodes(rootElement,tagName);
    }
    /**
     * Only direct element children count; a repeated tag keeps the text of the last one, as put
     * replaces the earlier value.
     */
    private ArrayMap getElementChildNodesKV(Element parent){
        NodeList list=parent.getChildNodes();
        ArrayList elementNodes=filterElementNodeFromNodeList(list);
        ArrayMap map=new ArrayMap();
        Iterator<Element>iterator=elementNodes.iterator();
        while (iterator.hasNext()){
            Element mElement=iterator.next();
            map.put(mElement.getTagName(),mElement.getTextContent());//拿mElement的tagName和content值作为属性key,value
        }
        return map;
    }
    /**
     * The key is the name attribute, or else the tag name. A leaf element maps to its text, an
     * element with element children maps to a nested map built the same way, and an element with
     * no child nodes is left out. For example <module
     * name="pay"><events><a>x</a></events></module> gives {pay: {events: {a: x}}}. Equal keys
     * overwrite each other.
     */
    private ArrayMap NodeRecursion(ArrayList<Element> elementNodes){
        ArrayMap map=new ArrayMap();
        Iterator<Element>iterator=elementNodes.iterator();
        while (iterator.hasNext()){

            Element mElement=iterator.next();
            String nodeKey="";
            if(mElement.hasAttribute("name")){
                nodeKey=mElement.getAttribute("name");
            }else {
                nodeKey=mElement.getTagName();
            }
            if(mElement.hasChildNodes()){
                ArrayList childs=filterElementNodeFromNodeList(mElement.getChildNodes());
                if(childs.size()==0){
                    map.put(nodeKey,mElement.getTextContent());
                }else {
                    map.put(nodeKey,NodeRecursion(childs));
                }
            }
        }
        return map;
    }
    private ArrayMap nodeRecursionByNodeName(String nodeName){
        ArrayList rootElementNodes=getElementNodesFromRoot(nodeName);
        return  NodeRecursion(rootElementNodes);
    }
    private ArrayList<Element> sameTagNameChildListInElement(String parentName,String childTagName){
        ArrayList rootElementNodes=getElementNodesFromRoot(parentName);
        // Uses only the first matching parent element, so the list must hold at least one.
        ArrayList<Element> childList=getChildElementNodes((Element) rootElementNodes.get(0),childTagName);
        return childList;
    }
    public  ArrayMap parseCommons(){
        ArrayList<Element> commonRootElements=getElementNodesFromRoot("common");
        ArrayMap map=getElementChildNodesKV((Element) commonRootElements.get(0));
        return map;
    }
    public ArrayMap parseModules(){
        // Gathers module elements at any depth under the root; each becomes one entry keyed by its
        // name attribute or tag.
        return nodeRecursionByNodeName("module");
    }
    public ArrayList<Element> parsePayments(){
        return sameTagNameChildListInElement("payments","item");
    }
}
