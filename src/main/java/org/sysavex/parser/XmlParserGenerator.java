/*
 * Builds Java source for a pull-parser class that writes and reads instances of a named class as
 * XML, and prints that source to standard output. generateForClass passes one StringBuffer through
 * a fixed sequence of generate methods, each appending its own section, so the call order is the
 * layout of the emitted file: header, imports, class opening, tag constants, methods, then the
 * closing brace. Member names, field types and class names come from reflection on a fresh
 * instance made by Class.forName(...).newInstance(), which needs the class on the classpath and an
 * accessible no-argument constructor. Accessor names are derived from field names, so the target
 * class needs a getX and setX method for each declared field.
 */
package org.sysavex.parser;

import java.lang.reflect.Field;

/**
 * For a given class, createa a stub of Xml passer.
 */

public class XmlParserGenerator {
	
	private static final int TYPE_INTEGER = 0;
	private static final int TYPE_FLOAT = 1;
	private static final int TYPE_BOOLEAN = 2;
	private static final int TYPE_STRING = 3;
	private static final int TYPE_VECTOR = 4;
	
	/**
	 * Line terminator for emitted lines built by concatenation; the fixed lines write \n directly,
	 * so changing DELIM alone does not change every line ending.
	 */
	private static final String DELIM = "\n";
	
	
	/**
	 * Start from here to test the generator
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs the generator on one fixed data class; the generated source goes to standard
		// output, not to a file.
		new XmlParserGenerator().generateForClass("org.sysavex.sdp.data.ResourceParam");
	}
	
	/**
	 * build an XmlParser for the given class and print its source
	 * @param classname
	 */
	public void generateForClass(String classname) {
		// One buffer is shared by every step below and each step only appends, so reordering the
		// calls reorders the emitted source; moving generateFinal earlier, for example, would
		// close the class before its methods.
		StringBuffer generated = new StringBuffer();
		// generate comment about class, packages, ...
		generateHeader(generated, classname);
		// generate imports
		generateImports(generated, classname);
		// generates the class definition
		generateClassDefinition(generated, classname);
		// generate the tags
		generateTags(generated, classname);
		// generate specifics member variables
		generateMemberVariables(generated, classname);
		// generate constructors (some tweeks can be done here) 
		generateConstructors(generated, classname);
		// generate XML serialization
		generateToXml(generated, classname);
		// generate XML unserialization
		generateFromXml(generated, classname);
		// generate array serialization
		generateArrayToXml(generated, classname);
		// generate array unserialization
		generateArrayFromXml(generated, classname);
		// generate closing
		generateFinal(generated, classname);
		System.out.print(generated.toString());
	}
	
	/**
	 * header comment and package
	 * @param generated
	 * @param classname
	 */
	public void generateHeader(StringBuffer generated, String classname) {
		// The package line is fixed, so the emitted class always lands in org.sysavex.parser
		// whatever the package of classname is.
		generated.append("/** generated automatically as an XML parser for " + classname + "**/" + DELIM);
		generated.append("package org.sysavex.parser;\n");
		generated.append("\n");
	}
	
	/**
	 * imports of the classes
	 * @param generated
	 * @param classname
	 */
	public void generateImports(StringBuffer generated, String classname) {
		// Imports are the same for every target; the target class is not imported because the
		// emitted methods name it by its fully qualified name.
		generated.append("import java.io.ByteArrayInputStream;\n");
		generated.append("import java.io.IOException;\n");
		generated.append("import java.io.InputStream;\n");
		generated.append("import java.io.InputStreamReader;\n");
		generated.append("import java.io.UnsupportedEncodingException;\n");
		generated.append("import java.util.Vector;\n");
		generated.append("import org.sysavex.utils.StringUtils;\n");
		generated.append("import org.kxml2.io.KXmlParser;\n");
		generated.append("import org.xmlpull.v1.XmlPullParser;\n");
		generated.append("import org.xmlpull.v1.XmlPullParserException;\n");
		generated.append("\n");
	}
	
	/**
	 * class defintion
	 * @param generated
	 * @param classname
	 */
	public void generateClassDefinition(StringBuffer generated, String classname) {
		// The emitted class is the simple name plus XmlParser, e.g. ResourceParam gives
		// ResourceParamXmlParser, so the saved file must carry that name.
		generated.append("public class " + getShortNameClass(classname) + "XmlParser " +  " {" + DELIM);
		generated.append("\n");
	}
	
	/**
	 * Generate the tags definiton
	 * @param generated
	 */
	public void generateTags(StringBuffer generated, String classname) {
		// Each declared field yields one constant, e.g. field value gives TAG_VALUE = "value", so
		// element names equal the Java field names, case included.
		String[] variables = getMemberVariables(classname);
		// For "org.sysavex.sdp.data.ResourceParam" this emits TAG_RESOURCEPARAM = "ResourceParam".
		// If the class cannot be loaded, both helpers return null and Java string concatenation
		// writes the text "null".
		generated.append("private static final String " + getTagClass(classname) + " = \"" + getShortNameClass(classname) + "\";" + DELIM); 
		generated.append("\n");
		// Order follows getDeclaredFields, which Java reflection does not promise to be
		// declaration order.
		for( String variable : variables ) {
			generated.append("private static final String " + getTagVariable(variable) + " = \"" + variable + "\";" + DELIM);
		}
		generated.append("\n");
	}
	
	/**
	 * @param generated
	 * @param classname
	 */
	public void generateMemberVariables(StringBuffer generated, String classname) {
	}
	
	/**
	 * generate constructor (module ..)
	 * @param generated
	 */
	public void generateConstructors(StringBuffer generated, String classname) {
		
	}
	
	/**
	 * generate the methods to seriaslize to xml
	 * @param generated
	 */
	public void generateToXml(StringBuffer generated, String classname){
		// Emits a convenience overload that allocates a buffer and delegates to the two-argument
		// version emitted next.
		generated.append("public static String toXmlString(" + classname + "  res) {" + DELIM);
		generated.append("StringBuffer xmlAsString = new StringBuffer();\n");
		generated.append("toXmlString(res, xmlAsString);\n");
		generated.append("return (xmlAsString.toString());\n");
		generated.append("}\n");
		generated.append("\n");		
	
		// The emitted writer puts the root tags on their own lines but writes the field elements
		// inline with no separator between them.
		generated.append("public static void toXmlString(" + classname + "  res, StringBuffer xmlAsString) {" + DELIM);
		generated.append("xmlAsString.append(\"<\" + " + getTagClass(classname) + "  + \">\\n\" );" + DELIM);
		String[] variables = getMemberVariables(classname);
		for( String variable : variables ) {
			generated.append( "xmlAsString.append(\"<\" + " + getTagVariable(variable) + " + \">\");" +  DELIM);
			// The simple type name picks the conversion: String is escaped through
			// StringUtils.writeEscaped with -1 passed on, int and float become text by
			// concatenation with an empty string, boolean is written as the word true or false,
			// and any other type, such as a Vector, falls to the last branch.
			String varType = getTypeVariable(classname,variable);
			if( varType.equals(String.class.getSimpleName()) ) {
				generated.append( "xmlAsString.append(StringUtils.writeEscaped(res." + getGetterVariable(variable) + "(),-1) );" +  DELIM);
			} else if( varType.equals(int.class.getSimpleName()) ){
				generated.append( "xmlAsString.append(\"\"+res." + getGetterVariable(variable) + "() );" +  DELIM);
			} else if( varType.equals(float.class.getSimpleName()) ){
				generated.append( "xmlAsString.append(\"\"+res." + getGetterVariable(variable) + "() );" +  DELIM);
			} else if( varType.equals(boolean.class.getSimpleName()) ){
				generated.append( "if (res." + getGetterVariable(variable) + "() ) {" +  DELIM);
				generated.append( "xmlAsString.append(\"true\");\n");
				generated.append( "} else {\n");
				generated.append( "xmlAsString.append(\"false\");\n");
				generated.append( "}\n");				
			} else {
				generated.append( "// must selected the relevant XmlUtils class for the class in the vector\n");				
				generated.append( "xmlAsString.append(StringUtils.writeEscaped(" + "XmlUtils_CLASS_OBJECT_.toXmlString(res." + 
											getGetterVariable(variable) + "(),-1) ));" +  DELIM);
			}
			generated.append( "xmlAsString.append(\"</\" + " + getTagVariable(variable) + " + \">\");" +  DELIM);
		}
		generated.append("xmlAsString.append(\"</\" + " + getTagClass(classname) + "  + \">\\n\" );" + DELIM);
		generated.append("}\n");
		generated.append("\n");
	}
	
	public void generateFromXml(StringBuffer generated, String classname){
		// The emitted string overload turns the text into UTF-8 bytes and returns false only if
		// that encoding is reported unsupported; the stream overload then moves the parser to the
		// first tag before the parser overload runs.
		generated.append("public static boolean loadFromXML(" + classname + " res, String str) {" + DELIM);
		generated.append("InputStream is;\n");
		generated.append("try {\n");
		generated.append("is = new ByteArrayInputStream(str.getBytes(StringUtils.UTF8));\n");
		generated.append("} catch (UnsupportedEncodingException e) {\n");
		generated.append("return false;\n");
		generated.append("}\n");
		generated.append("return loadFromXML(res, is);\n");
		generated.append("}\n");
		generated.append("\n");
	
		generated.append("public static boolean loadFromXML(" + classname + " res, InputStream is) {" + DELIM);
		generated.append("KXmlParser parser = new KXmlParser();\n");
		generated.append("try {\n");
		generated.append("parser.setInput(new InputStreamReader(is,\"UTF-8\"));\n");
		generated.append("parser.nextTag();\n");
		generated.append("return loadFromXML(res, parser);\n");
		generated.append("} catch (XmlPullParserException e) {\n");
		generated.append("// process error\n");
		generated.append("} catch (IOException e) {\n");
		generated.append("// process error\n");
		generated.append("}\n");
		generated.append("return false;\n");
		generated.append("}\n");
		generated.append("\n");
		
		// The emitted parser overload requires the current event to be the root start tag, then
		// loops on nextTag, sending start tags to the field chain built below; an end tag ends the
		// loop with true only when it is the root's, and any other end tag returns false.
		generated.append("public static boolean loadFromXML(" + classname + " res, KXmlParser parser) {" + DELIM);
		generated.append("try {\n");
		generated.append("parser.require(XmlPullParser.START_TAG, null, " + getTagClass(classname) + ");" + DELIM );
		generated.append("boolean end = false;\n");
		generated.append("while (!end) {\n");
		generated.append("if (parser.nextTag() == XmlPullParser.START_TAG) {\n");
		
		String[] variables = getMemberVariables(classname);
		for( String variable : variables ) {
			// Field names are unique within a class, so this test holds for every field after the
			// first, which joins the per-field tests into one if / else-if chain whose final brace
			// is written after the loop.
			if( !variable.equals(variables[0]) ) {
				generated.append( "} else " );
			}
			generated.append( "if (parser.getName().equals(" + getTagVariable(variable) + ")) {" +  DELIM);
			// Each branch reads the element text with nextText, which leaves the parser on the
			// field's end tag, so the next nextTag reaches the following sibling; a boolean is set
			// true only for the text true or 1.
			String varType = getTypeVariable(classname,variable);
			if( varType.equals(String.class.getSimpleName()) ) {
				generated.append( "String str = parser.nextText();\n");
				generated.append( "res." + getSetterVariable(variable) + "(str);" + DELIM);				
			} else if( varType.equals(int.class.getSimpleName()) ){
				generated.append( "String str = parser.nextText();\n");
				generated.append( "res." + getSetterVariable(variable) + "(Integer.parseInt(str));" + DELIM);				
			} else if( varType.equals(float.class.getSimpleName()) ){
				generated.append( "String str = parser.nextText();\n");
				generated.append( "res." + getSetterVariable(variable) + "(Float.parseFloat(str));" + DELIM);				
			} else if( varType.equals(boolean.class.getSimpleName()) ){
				generated.append( "String str = parser.nextText();\n");
				generated.append( "if (str.equals(\"true\") || str.equals(\"1\")) {\n");
				generated.append( "res." + getSetterVariable(variable) + "(true);" + DELIM);				
				generated.append( "} else {\n");
				generated.append( "res." + getSetterVariable(variable) + "(false);" + DELIM);				
				generated.append( "}\n");				
			} else {
				generated.append( "// must selected the relevant XmlUtils class for the class in the vector\n");
				generated.append( "Vector vector = XmlUtils_OBJECT_CLASS_.vectorFromXml(parser);\n" );
				generated.append( "res." + getSetterVariable(variable) + "(vector);" + DELIM);				
			}
		}
		
		generated.append("}\n");
		// Only end tags reach this check; the root's end tag sets end and leaves the loop.
		generated.append("} else if (parser.getEventType() == XmlPullParser.END_TAG) {\n");
		generated.append("if (parser.getName().equals(" + getTagClass(classname) + ")) {" + DELIM);
		generated.append("end = true;\n");
		generated.append("} else {\n");
		generated.append("return false;\n");
		generated.append("}\n");
		generated.append("}\n");
		generated.append("}\n");
		generated.append("return true;\n");
		// Emitted parser and I/O errors are printed and turned into a false result rather than
		// thrown.
		generated.append("} catch (XmlPullParserException ex) {\n");
		generated.append("System.out.println(ex);\n");
		generated.append("} catch (IOException ex) {\n");
		generated.append("System.out.println(ex);\n");
		generated.append("}\n");
		generated.append("return false;\n");
		generated.append("}\n");
		generated.append("\n");
	}
	
	/**
	 * generate array to XML
	 * @param generated
	 * @param classname
	 */
	public void generateArrayToXml(StringBuffer generated, String classname){
		
	}

	/**
	 * generate array from XML
	 * @param generated
	 * @param classname
	 */
	public void generateArrayFromXml(StringBuffer generated, String classname){
		
	}
	
	/**
	 * generate the final of class,
	 * @param generated
	 * @param classname
	 */
	public void generateFinal(StringBuffer generated, String classname){
		// Closes the brace opened by generateClassDefinition, so it must stay the last append.
		generated.append("}\n");
		generated.append("\n");
	}

	//TODO: move in another class ?
	
	/**
	 * exemple, "value" becomes "TAG_VALUE"
	 * @param variable
	 * @return
	 */
	private String getTagVariable(String variable) {
		return "TAG_" + variable.toUpperCase();
	}
	
	/**
	 * Any of the three caught failures yields null with nothing printed, and callers then
	 * concatenate it as the text null.
	 */
	private String getShortNameClass(String classname) {
		try {
			Object obj = Class.forName(classname).newInstance();
			return obj.getClass().getSimpleName();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (ClassNotFoundException e) {
		}		
		return null;
	}
	
	private String getTagClass(String classname) {
		try {
			Object obj = Class.forName(classname).newInstance();
			// e.g. ResourceParam gives TAG_RESOURCEPARAM, the constant name the emitted methods
			// refer to.
			return "TAG_" + obj.getClass().getSimpleName().toUpperCase();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (ClassNotFoundException e) {
		}		
		return null;
	}
	
	/**
	 * The array used is the one from getDeclaredFields, so the list holds fields declared by the
	 * class itself, private and static ones included, but not inherited ones; on failure the stack
	 * trace is printed and null returned.
	 */
	private String[] getMemberVariables(String classname) {
		try {
			Object obj = Class.forName(classname).newInstance();
			Field[] fields = obj.getClass().getFields();
			fields = obj.getClass().getDeclaredFields();
			String[] res = new String[fields.length];
			int cpt = 0;
			for (Field field : fields) {
				res[cpt++] = field.getName();
			}
			return res;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
		return null;
	}

	/**
	 * Upper-cases only the first character, e.g. name gives getName; an empty name throws from
	 * charAt(0), and boolean fields also get a get prefix rather than is.
	 */
	private String getGetterVariable(String variable) {
		Character c = variable.charAt(0); 
		c = Character.toUpperCase(c);
		return "get" + c + variable.substring(1);
	}

	/**
	 * Same derivation with a set prefix, e.g. value gives setValue.
	 */
	private String getSetterVariable(String variable) {
		Character c = variable.charAt(0); 
		c = Character.toUpperCase(c);
		return "set" + c + variable.substring(1);
	}	
	
	/**
	 * Looks the field up by name among the declared fields and returns the simple name of its
	 * type, e.g. String, int, float or boolean, which the generate methods compare against; a name
	 * with no matching field returns null.
	 */
	private String getTypeVariable(String classname, String variable) {
		try {
			Object obj = Class.forName(classname).newInstance();
			Field[] fields = obj.getClass().getFields();
			fields = obj.getClass().getDeclaredFields();
			for (Field field : fields) {
				if( field.getName().equals(variable) ) {
					return field.getType().getSimpleName();
				}
			}
			return null;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
		return null;
	}
}
