package com.ixrato.clupdate.file;

import com.ixrato.clupdate.tools.FormatUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class parses a CSV file and stores the contents into a Modules container.
 * <br><br>
 * <code>
 * <u>Example:</u> <br>
 * Page&nbsp;;Filename       ;ID ;XROM;Description&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;;YCRC      ;Revision  <br>
 * 9000 ;CLONIX100.ROM       ;    ;    ;Descripiton of 100 Numeric ;0x690DCC60;06.13.14   <br>
 * ;;;;;; <br>
 * ;3;5;7;9;11;13;15; <br>
 * ;;;;;; <br>
 * A000 ;CLONIX255.ROM       ;    ;    ;Desc of 255 Numeric         ;0x3482CEB2;09.17.12   <br>
 * ;4;6;8;10;12;14; <br>
 * 7000 ;MATH-8                      ;    ;    ;CMATH8 Light Math          ;0x432505C0;06.14.13   <br>
 * 8000 ;PROGMOD-8                   ;    ;    ;PROGMOD-8 Light            ;0x0000B8CA;03.26.87   <br>
 * C000 ;REALMODE                    ;    ;    ;Realmode 2 CLocked         ;0x0000B83C;03.30.87   <br>
 * </code><br>
 */
public final class CsvFileParser {
    
    /**
     * The logger.
     */
    private static final Logger logger = LogManager.getLogger(CsvFileParser.class);
    
    /**
     * One record parser is shared by every record of every parse call.
     */
    private final CsvRecordParser csvRecordParser;
    
    /**
     * Constructs a CSV file parser.
     * @param csvRecordParser the CSV record parser
     */
    public CsvFileParser(CsvRecordParser csvRecordParser) {
        super();
        // These checks run only with assertions enabled. Otherwise a null parser surfaces as a
        // NullPointerException on the first record.
        assert csvRecordParser != null;
        assert logger != null;
        
        this.csvRecordParser = csvRecordParser;
    }//constructor CsvFileParser
    
    /**
     * Returns a Modules object where each module is stored with the key representing the module page.
     * If an exception occurs, the method throws an exception.
     * @param csvFilename the CSV file name
     * @return the Modules collection
     * @throws Exception if an exception occurs
     */
    public Map<Integer,Module> parse(String csvFilename)
    throws Exception {
        assert csvFilename != null;
        final String METHOD_NAME = "parse";
        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }
        
        /* Debug */
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "parameter(s)",
                         FormatUtil.parm("csvFilename",
                                         csvFilename)));
        }//if
        
        // FileNotFoundException is thrown here, before any record is read, if the file cannot be
        // opened. The file is closed again whether parsing succeeds or throws.
        Map<Integer,Module> modules;
        try (InputStream csvInputStream = new FileInputStream(csvFilename)) {
            modules = parse(csvInputStream);
        }
        
        /* Debug */
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "returns",
                         FormatUtil.parm("modules",FormatUtil.isNull(modules))));
        }//if
        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
        return modules;
    }//parse
    
    /**
     * Returns a Modules object where each module is stored with the key representing the module page number.
     * If an exception occurs, the method throws an exception.
     * @param memoryReferenceInputStream a memory-reference input stream referring to the CSV file
     * @return the Modules collection
     * @throws Exception if an exception occurs
     */
    public Map<Integer,Module> parse(InputStream memoryReferenceInputStream)
    throws Exception {
        assert memoryReferenceInputStream != null;
        final String METHOD_NAME = "parse";
        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }
        
        /* Debug */
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "parameter(s)",
                         FormatUtil.parm("memoryReferenceInputStream",FormatUtil.isNull(memoryReferenceInputStream))));
        }
        
        // An empty seed gives the first record nothing to inherit, so its empty fields stay null.
        Module previousModule = new Module();
        // The key is the page read as hexadecimal. A later record with the same page replaces the
        // earlier one. Every page-less record maps to key -1, so they collapse into one entry.
        HashMap<Integer,Module> modules = new HashMap<Integer,Module>();
        
        // No charset is given, so the platform default encoding decodes the file.
        Reader in = new InputStreamReader(memoryReferenceInputStream);
        // A semicolon replaces the RFC 4180 comma. Fields are bound to the names from getHeader in
        // order.
        Iterable<CSVRecord>iterableCsvParser = this.getHeader()
                                                   .withDelimiter(';')
                                                   .parse(in);
        
        // Each record is parsed against the module built from the row just before it. A page-less
        // row yields an empty module, so the row after it inherits nothing.
        for (CSVRecord csvRecord : iterableCsvParser) {
            Module module = this.csvRecordParser.parse(csvRecord,
                                                       previousModule);
            // getPageValue throws NumberFormatException for a page that is not hexadecimal, and
            // that ends the whole parse.
            modules.put(module.getPageValue(),module);
            previousModule = module;
        }//for
        
        /* Debug */
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "returns",FormatUtil.parm("modules",FormatUtil.isNull(modules))));
        }//if
        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
        return modules;
    }//parse
    
    /**
     * These seven names bind to the first seven fields of each record in this order. The third
     * field is therefore read as ID. CSVRecord.get by name throws when a record has fewer fields
     * than the list.
     */
    private CSVFormat getHeader() {
        return CSVFormat.RFC4180
                        .withHeader(CsvFileColumn.PAGE.header(),
                                    CsvFileColumn.FILENAME.header(),
                                    CsvFileColumn.ID.header(),
                                    CsvFileColumn.XROM.header(),
                                    CsvFileColumn.DESCRIPTION.header(),
                                    CsvFileColumn.YCRC.header(),
                                    CsvFileColumn.REVISION.header());
    }//getHeader
    
}//class CsvFileParser
