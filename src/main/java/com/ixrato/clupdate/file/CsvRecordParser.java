package com.ixrato.clupdate.file;

import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.tools.FormatUtil;
import com.ixrato.clupdate.tools.StringUtil;

import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class parses a CSV record.
 */
public final class CsvRecordParser {
    
    /**
     * The logger.
     */
    private static final Logger logger = LogManager.getLogger(CsvRecordParser.class);
    
    /**
     * Returns a module filled with the data of the CSV record.
     * If an exception occurs, the method throws an exception.
     * @param csvRecord the CSV record
     * @return a module filled with the data of the CSV record
     * @throws Exception if an exception occurs
     */
    public Module parse(CSVRecord csvRecord)
    throws Exception {
        assert csvRecord != null;
        final String METHOD_NAME = "parse";
        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }
        /* Debug */
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "record",csvRecord.toString()));
        }
        
        // Every field comes from this record alone. Nothing is inherited, unlike in the
        // two-argument parse.
        Module module = new Module();
        
        //+++ Parse CSV record and feed data into Module entity
        module.setPage(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.PAGE.header()).trim()));
        
        // The name is uppercased before the suffix test, so "clonix100.rom" stays "CLONIX100.ROM"
        // rather than gaining a second suffix. "clonix100" becomes "CLONIX100.ROM".
        String filename = StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.FILENAME.header()).trim().toUpperCase());
        if (filename != null && !filename.endsWith(".ROM")) filename = filename + ".ROM";
        module.setFilename(filename);
        
        module.setId(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.ID.header()).trim()));
        
        module.setXrom(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.XROM.header()).trim()));
        
        // Non-printable characters are stripped before the empty-to-null test, not after it.
        module.setDescription(StringUtil.emptyToNull(StringUtil.stripNonPrintable(csvRecord.get(CsvFileColumn.DESCRIPTION.header()).trim())));
        
        module.setYcrc(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.YCRC.header()).trim()));
        
        // Only the revision lookup is guarded. A record ending before this last column keeps a
        // null revision, while a missing earlier column still throws.
        try {
            module.setRevision(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.REVISION.header()).trim()));
        } catch (RuntimeException exc) {
            if (logger.isDebugEnabled()) {
                logger.debug(FormatUtil.action(METHOD_NAME,
                             "missing",
                             "revision date"));
            }}//try
        
        /* Debug */
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "module",
                         module.toString()));
        }//if
        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
        return module;
    }//parse
    
    /**
     * Returns a module containing modified fields of this CSV record as compared to the previousModule.
     * If an exception occurs, the method throws an exception.
     * @param csvRecord the CSV record
     * @param previousModule the previousModule
     * @return a module. If the CSV record has no page, the module stays empty.
     * @throws Exception if an exception occurs
     */
    public Module parse(CSVRecord csvRecord,
                        Module previousModule)
    throws Exception {
        assert csvRecord != null;
        assert previousModule != null;
        final String METHOD_NAME = "parse";
        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }
        
        // The module stays completely empty when the record has no page. The caller then stores it
        // under key -1 and passes it on as the next record's predecessor.
        Module module = new Module();
        
        /* Debug */
        String page = StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.PAGE.header()).trim());
        // The ".ROM" suffix is added only after both values have been logged, so the log shows the
        // filename as read.
        String filename = StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.FILENAME.header()).trim().toUpperCase());
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "parsing ",
                         FormatUtil.parm("page",page) + FormatUtil.parm("filename",filename)));
        }
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "csv-input",csvRecord.toString()));
        }
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "mod-input",previousModule.toString()));
        }//if
        
        //+++ Parse CSV record and feed data into Module entity
       
        if (filename != null && !filename.endsWith(".ROM")) filename = filename + ".ROM";
        
        // Parsed before the page check, so a non-hexadecimal YCRC throws NumberFormatException
        // even for a page-less record. An empty YCRC gives -1.
        int ycrc = Module.ycrcValue(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.YCRC.header()).trim()));
        
        /* Copying a page: fields missing in this record are taken from the previous module */
        if (page != null) {
            
            module.setPage(page);
            module.setFilename(filename);
            
            /* If there is no filename OR the YCRC has the special value 0x53D36BD2, we overwrite every field! */
            if (filename==null || ycrc == Value.EMPTY_ROM_YCRC) {
                // With no filename, or with this YCRC, the record stands alone and empty fields
                // stay null. The long constant can equal the int only because its value is below
                // 2^31.
                module.setId(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.ID.header()).trim()));
                module.setXrom(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.XROM.header()).trim()));
                module.setDescription(StringUtil.emptyToNull(StringUtil.stripNonPrintable(csvRecord.get(CsvFileColumn.DESCRIPTION.header()).trim())));
                module.setYcrc(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.YCRC.header()).trim()));
                try {
                    module.setRevision(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.REVISION.header()).trim()));
                } catch (RuntimeException exc) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(FormatUtil.action(METHOD_NAME,
                                     "missing",
                                     "revision date"));
                    }
                }//try
            } else {
                // Each empty field falls back to the previous module, which may itself have
                // inherited, so values carry down a run of rows. Example: "9000;A;;;Desc;0x1234;"
                // followed by "A000;B;;;;;" gives page A000 the description "Desc" and YCRC
                // "0x1234".
                module.setId(StringUtil.chooseNonNull(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.ID.header()).trim()),previousModule.getId()));
                module.setXrom(StringUtil.chooseNonNull(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.XROM.header()).trim()),previousModule.getXrom()));
                module.setDescription(StringUtil.chooseNonNull(StringUtil.emptyToNull(StringUtil.stripNonPrintable(csvRecord.get(CsvFileColumn.DESCRIPTION.header()).trim())),previousModule.getDescription()));
                // The inherited YCRC is the previous module's string as stored, including any 0x
                // prefix.
                module.setYcrc(StringUtil.chooseNonNull(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.YCRC.header()).trim()),previousModule.getYcrc()));
                try {
                    // If the revision column is missing, get throws before chooseNonNull runs, so
                    // the catch below inherits the previous revision.
                    module.setRevision(StringUtil.chooseNonNull(StringUtil.emptyToNull(csvRecord.get(CsvFileColumn.REVISION.header()).trim()),previousModule.getRevision()));
                } catch (RuntimeException exc) {
                    module.setRevision(previousModule.getRevision());
                    if (logger.isDebugEnabled()) {
                        logger.debug(FormatUtil.action(METHOD_NAME,
                                     "missing",
                                     "revision date"));
                    }
                }//try
            }//if
        } else {
            // Nothing is copied from the previous module when the page is empty.
            if (logger.isDebugEnabled()) {
                logger.debug(FormatUtil.action(METHOD_NAME,
                             "missing",
                             "page"));
            }//if
        }//if
        
        /* Debug */
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                         "output   ",module.toString()));
        }//if
        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
        return module;
    }//parse
    
}//class CsvRecordParser
