package com.ixrato.clupdate.file;

/**
 * This enumeration provides constants and methods to work with column headers of a CSV file.
 * <br><br>
 * <code> 
 * Page&nbsp;&nbsp;&nbsp;;Filename     ;Content;ID  ;XROM;Description&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;;YCRC      ;Revision  <br>
 * C0000  ;CL-BASE                     ;CLBASE ;    ;      ;Base (Module IF)                                  ;0xBC2645CA;03/01/10  <br>
 * C1000  ;MATH-HHC                    ;CLHHC  ;    ;AEHHC ;HHC Profix Math                                   ;0x8A197780;07/19/19  <br>
 * </code><br>
 */
public enum CsvFileColumn {
    /**
     * CsvFileParser looks fields up by header name, not by position. Its header list names every
     * column here except CONTENT.
     */
    PAGE        ("Page",        0),
    FILENAME    ("Filename",    1),
    CONTENT     ("Content",     2),
    ID          ("ID",          3),
    XROM        ("XROM",        4),
    DESCRIPTION ("Description", 5),
    YCRC        ("YCRC",        6),
    REVISION    ("Revision",    7);
    
    /**
     * Must equal the header name passed to CSVFormat.withHeader, since CSVRecord.get uses it as
     * the lookup key.
     */
    private final String header;
    private final int position;
    
    private CsvFileColumn(String header,
                          int position) {
        this.header = header;
        this.position = position;
    }//constructor
    
    /**
     * Returns the header.
     * @return the header
     */
    public String header() {
        return this.header;
    }//header
    
    /**
     * Returns the position.
     * @return the position
     */
    public int position() {
        return this.position;
    }//position
    
    /**
     * The header and position appear only in this text. name() still returns the bare constant
     * name, which valueOf expects.
     */
    @Override
    public String toString() {
        return String.format("{%s: name=%s header=%s position=%d}",
                             this.getClass().getSimpleName(),
                             this.name(),
                             this.header,
                             this.position);
    }//toString
    
}//class CsvFileColumn
