package com.britelin.ptools;

import com.britelin.ptools.functions.AlgebraFunctions;
import com.britelin.ptools.functions.ExsltFunctions;
import com.britelin.ptools.functions.XPathExtensions;
import com.britelin.ptools.functions.XPathFunctions;
import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs a stylesheet over an input document with the function libraries registered, writing the
 * result to standard output: Main stylesheet input
 */
public class Main {
  public static void main(String[] args) throws Exception {
    new XPathFunctions();
    new XPathExtensions();
    new ExsltFunctions();
    new AlgebraFunctions();
    new TransformerImpl(new StreamSource(args[0])).transform(new StreamSource(args[1]), new StreamResult(System.out));
    System.out.println();
  }
}
