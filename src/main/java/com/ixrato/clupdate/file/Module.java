package com.ixrato.clupdate.file;

import com.ixrato.clupdate.tools.StringUtil;

import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This class is a storage container for the contents of a module record.
 */
public final class Module {
    
    /**
     * Returns the integer YCRC value for a given hexadecimal value presented as a string or -1 in case of no input (null).
     * @param crc the hexadecimal YCRC string, with or without a leading "0x"
     * @return the integer YCRC value for a given hexadecimal value presented as a string or -1 in case of no input (null).
     */
    public static int ycrcValue(String crc) {
        /* Using unsigned parsing method. Facilitates string values where the most significant bit is '1'. */
        return ((crc != null)
                ? Integer.parseUnsignedInt((crc.toLowerCase().startsWith("0x")) ? crc.substring(2) : crc,16)
                : -1);
    }//ycrcValue
    
    /**
     * The CSV fields are held as strings. getPageValue and getYcrcValue give their numeric forms.
     */
    private String page;            // CSV, entry
    private String filename;        // CSV, entry
    private String id;              // CSV input, entry
    private String xrom;            // CSV input, entry
    private String description;     // CSV input, entry
    private String ycrc;            // CSV, entry
    private String revision;        // CSV, entry
    /**
     * -1 means not set. It equals what a YCRC of 0xFFFFFFFF parses to.
     */
    private int    calcYcrc;        // calculated YCRC of image file
    private int    fldbYcrc;        // FLDB YCRC
    private byte[] image;           // module image, support
    private String imageRevision;   // date of module image
    
    /**
     * Constructs an empty module.
     */
    public Module() {
        super();
        // clear sets the -1 markers. Without it the int YCRCs would start at 0, which matches a
        // real zero YCRC.
        this.clear();
    }//constructor Module
    
    /**
     * Constructs a module with the values of another module.
     * @param module the module to import from
     */
    public Module(Module module) {
        super();
        
        // A null source gives the same empty module as the no-argument constructor.
        if (module == null) {
            this.clear();
            return;
        }//if
        
        this.page = module.getPage();
        this.filename = module.getFilename();
        this.id = module.getId();
        this.xrom = module.getXrom();
        this.description = module.getDescription();
        this.ycrc = module.getYcrc();
        this.revision = module.getRevision();
        this.calcYcrc = module.getCalcYcrc();
        this.fldbYcrc = module.getFldbYcrc();
        // The image array is shared with the source module, so writing into one changes the other.
        this.image = module.getImage();
        this.imageRevision = module.getImageRevision();
    }//constructor Module
    
    /**
     * Sets all values to null (the YCRC values to -1).
     */
    public void clear() {
        this.page = null;
        this.filename = null;
        this.id = null;
        this.xrom = null;
        this.description = null;
        this.ycrc = null;
        this.revision = null;
        this.calcYcrc = -1;
        this.fldbYcrc = -1;
        this.image = null;
        this.imageRevision = null;
    }//clear
    
    /**
     * Returns the page.
     * @return the page
     */
    public String getPage() {
        return this.page;
    }//getPage
    
    /**
     * Sets the page.
     * @param page the page
     */
    public void setPage(String page) {
        this.page = page;
    }//setPage
    
    /**
     * Returns the integer present in page.
     * @return the integer present in page.
     */
    public int getPageValue() {
        // The page is hexadecimal, with or without "0x". "C000" gives 49152 and "0x9000" gives
        // 36864. A null page gives -1, and non-hex text throws NumberFormatException.
        return ((this.page != null)
               ? Integer.parseUnsignedInt((this.page.toLowerCase().startsWith("0x")) ? this.page.substring(2) : this.page,16)
               : -1);
    }//getPageValue
    
    /**
     * Returns the filename.
     * @return the filename.
     */
    public String getFilename() {
        return this.filename;
    }//getFilename

    /**
     * Sets the filename.
     * @param filename the filename
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }//setFilename
    
    /**
     * Returns the id.
     * @return the id
     */
    public String getId() {
        return this.id;
    }//getId
    
    /**
     * Sets the id.
     * @param id the id
     */
    public void setId(String id) {
        this.id = id;
    }//setId
    
    /**
     * Returns the XROM.
     * @return the XROM
     */
    public String getXrom() {
        return this.xrom;
    }//getXrom
    
    /**
     * Sets the XROM.
     * @param xrom the XROM
     */
    public void setXrom(String xrom) {
        this.xrom = xrom;
    }//setXrom
    
    /**
     * Returns the description.
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }//getDescription
    
    /**
     * Sets the description.
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }//setDescription
    
    /**
     * Returns the YCRC.
     * @return the YCRC
     */
    public String getYcrc() {
        return this.ycrc;
    }//getYcrc
    
    /**
     * Sets the YCRC.
     * @param ycrc the YCRC
     */
    public void setYcrc(String ycrc) {
        this.ycrc = ycrc;
    }//setYcrc
    
    /**
     * Returns the YCRC as an integer value.
     * @return the YCRC as an integer value
     */
    public int getYcrcValue() {
        // Example: "0xBC2645CA" yields the int -1138342454, which has the same bits as the
        // unsigned value. A null YCRC yields -1.
        return ycrcValue(this.ycrc);
    }//getYcrcValue
    
    /**
     * Returns the revision date in ISO format.
     * @return the revision date
     */
    public String getRevision() {
        return this.revision;
    }//getRevision
    
    /**
     * Sets the revision date in ISO format.
     * Expects the input as mm/dd/yy; otherwise the value is kept as given.
     * @param revision the revision date
     */
    public void setRevision(String revision) {
        // Cleared first, so null or empty input leaves null rather than the previous value.
        this.revision = null;
        
        if (revision != null && revision.length() > 0) {
            // Both formats are created on each call. SimpleDateFormat is not thread-safe, so
            // sharing them as static fields would need synchronisation.
            DateFormat df = new SimpleDateFormat("mm/dd/yy",Locale.ENGLISH);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
            
            // Text not matching the pattern, such as "06.13.14", throws ParseException and is
            // stored unchanged.
            try {
                this.revision = sdf.format(df.parse(revision));
            } catch (ParseException exc) {
                this.revision = revision;
            }//try
        }//if
        
    }//setRevision
    
    /**
     * Returns the calculated YCRC as an integer value.
     * @return the calculated YCRC as an integer value
     */
    public int getCalcYcrc() {
        return this.calcYcrc;
    }//getCalcYcrc
    
    /**
     * Sets the calculated YCRC as an integer value.
     * @param ycrc the calculated YCRC as an integer value
     */
    public void setCalcYcrc(int ycrc) {
        this.calcYcrc = ycrc;
    }//setCalcYcrc
    
    /**
     * Returns the FLDB YCRC as an integer value.
     * @return the FLDB YCRC as an integer value
     */
    public int getFldbYcrc() {
        return this.fldbYcrc;
    }//getFldbYcrc
    
    /**
     * Sets the FLDB YCRC as an integer value.
     * @param ycrc the FLDB YCRC as an integer value
     */
    public void setFldbYcrc(int ycrc) {
        this.fldbYcrc = ycrc;
    }//setFldbYcrc
    
    /**
     * Gets the image as a byte array.
     * @return the image as a byte array
     */
    public byte[] getImage() {
        return this.image;
    }//getImage
    
    /**
     * Sets the image as a byte array.
     * @param image the image as a byte array
     */
    public void setImage(byte[] image) {
        this.image = image;
    }//setImage
    
    /**
     * Returns the image date as a string.
     * @return the image date as a string
     */
    public String getImageRevision() {
        return this.imageRevision;
    }//getImageRevision
    
    /**
     * Sets the image date.
     * @param imageRevision the image date
     */
    public void setImageRevision(String imageRevision) {
        this.imageRevision = imageRevision;
    }//setImageRevision
    
    /**
     * Sets the image date from a long (milliseconds).
     * @param imageRevisionMillis the image date (milliseconds)
     */
    public void setImageRevision(long imageRevisionMillis) {
        FileTime ft = FileTime.fromMillis(imageRevisionMillis);
        // FileTime.toString gives ISO-8601 UTC text, and the first ten characters are the date.
        // For example, 0 ms gives "1970-01-01", which is what a missing file's time of 0 produces.
        this.imageRevision = ft.toString().substring(0,10);
    }//setImageRevision
    
    /**
     * Returns true if the YCRC value from the CSV file matches YCRC in the FLDB file and the calculated YCRC,
     * or if there is no filename.
     * Otherwise, this method returns false.
     * @return true if the YCRC value from the CSV file matches YCRC in the FLDB file and the calculated YCRC
     * o/w, this method returns false
     */
    public boolean isYcrcValid() {
        // With no filename this is true whatever the YCRCs hold. Otherwise all three must agree,
        // so three unset values of -1 also count as valid.
        return (StringUtil.emptyToNull(this.filename) == null)
               ? true
               : (this.getYcrcValue() == this.fldbYcrc) && (this.fldbYcrc == this.calcYcrc);
    }//isYcrcValid
    
    /**
     * Returns the short format module string.
     * @return the short format module string
     */
    public String toShortString() {
        String filename_ = StringUtil.nullToEmpty(this.filename).trim();
        String id_ = StringUtil.nullToEmpty(this.id).trim();
        String revision_ = StringUtil.nullToEmpty(this.revision).trim();
        String page_ = StringUtil.nullToEmpty(this.page).trim();
        // %08X prints the int's bits, so -1 shows as 0xFFFFFFFF.
        return String.format("%-15s [Page:%5s ID:%-4s Rev:%-10s YCRC:0x%08X]",filename_,page_,id_,revision_,this.calcYcrc);
    }//toShortString
    
    @Override
    public String toString() {
        final String format = "Module { Page:%s, YCRC:%s [CSV:0x%08X FLDB:0x%08X calc:0x%08X], Filename:%-13s [%-15s], Rev.:%-10s, ID:%-5s XROM:%3s, Desc.:%s }";
        
        // Only the first mismatch found is shown. C#F takes precedence over C#c, and C#c over F#c.
        // FNF here depends on the filename alone.
        int csvYcrc = this.getYcrcValue();
        
        /*
        CSV:C#c = 'Mismatch:CSV:YCRC<>calculated'
        CSV:C#F = 'Mismatch:CSV:YCRC<>FLDB:YCRC' (1)
        FLDB:F#c  = 'Mismatch:FLDB:YCRC<>calculated' (2)
        */
        String diffYcrc = (StringUtil.emptyToNull(this.filename) == null)
                          ? "FNF"
                          : (csvYcrc != this.fldbYcrc)
                            ? "C#F"
                            : (csvYcrc != this.calcYcrc)
                              ? "C#c"
                              : (this.fldbYcrc != this.calcYcrc)
                                ? "F#c"
                                : "   ";
        
        String filename_ = StringUtil.nullToEmpty(this.filename).trim();
        // "File Not Found" follows from a null image, independently of the FNF code above.
        String filenameInfo_ = (this.image == null)
                               ? "File Not Found"
                               : String.format("Date:%-10s",StringUtil.nullToEmpty(this.imageRevision).trim());
        String revision_ = StringUtil.nullToEmpty(this.revision).trim();
        // The comma is appended before padding, so %-5s pads after it.
        String id_ = StringUtil.nullToEmpty(this.id).trim()+",";
        String xrom_ = StringUtil.nullToEmpty(this.xrom).trim();
        String description_ = StringUtil.nullToEmpty(this.description).trim();
        return String.format(format,this.page,diffYcrc,csvYcrc,this.fldbYcrc,this.calcYcrc,filename_,filenameInfo_,revision_,id_,xrom_,description_);
    }//toString
    
    /**
     * Returns the report header as a static method.
     * @return the report header
     */
    public static String getReportHeader() {
        // The widths must stay in step with getReportLine's format. Each heading carries its own
        // ";" just as each value does.
        String format = "%-6s %-4s %-11s %-11s %-11s %-14s %-11s %-11s %-6s %5s %s";
        return String.format(format,"Page;","Tst;","YCRC:CSV;","YCRC:FLDB;","YCRC:calc;","FileName;","FileDate;","Revision;","ID;","XROM;","Description");
    }//getReportHeader
    
    /**
     * Returns the report legend as a static method.
     * @return the report legend
     */
    public static String getReportLegend() {
        return "Legend: FNF = File not found / C#F = YCRC:CSV != YCRC:FLDB / C#c = YCRC:CSV != YCRC:calc / F#c = YCRC:FLDB != YCRC:calc";
    }//getReportLegend
    
    /**
     * Returns the report line.
     * @return the report line
     */
    public String getReportLine() {
        // The hex fields have their ";" in the format. All other fields append it to the value, so
        // the padding comes after it.
        final String format = "%-6s %-4s 0x%08X; 0x%08X; 0x%08X; %-14s %-11s %-11s %-6s %5s %s";
        
        int csvYcrc = this.getYcrcValue();
        
        /*
        CSV:C#c = 'Mismatch:CSV:YCRC<>calculated'
        CSV:C#F = 'Mismatch:CSV:YCRC<>FLDB:YCRC' (1)
        FLDB:F#c  = 'Mismatch:FLDB:YCRC<>calculated' (2)
        */
        String page_ = this.page+";";
        // Unlike toString, a missing image also reports FNF here, ahead of any YCRC comparison.
        String diffYcrc_ = (StringUtil.emptyToNull(this.filename) == null || this.image == null)
                           ? "FNF;"
                           : (csvYcrc != this.fldbYcrc)
                             ? "C#F;"
                             : (csvYcrc != this.calcYcrc)
                               ? "C#c;"
                               : (this.fldbYcrc != this.calcYcrc)
                                 ? "F#c;"
                                 : ";";
        String filename_ = StringUtil.nullToEmpty(this.filename).trim()+";";
        String filenameInfo_ = (this.image == null)
                               ? "F.NotFound;"
                               : StringUtil.nullToEmpty(this.imageRevision).trim()+";";
        String revision_ = StringUtil.nullToEmpty(this.revision).trim()+";";
        String id_ = StringUtil.nullToEmpty(this.id).trim()+";";
        String xrom_ = StringUtil.nullToEmpty(this.xrom).trim()+";";
        String description_ = StringUtil.nullToEmpty(this.description).trim();
        return String.format(format,page_,diffYcrc_,csvYcrc,this.fldbYcrc,this.calcYcrc,filename_,filenameInfo_,revision_,id_,xrom_,description_);
    }//getReportLine
    
}//class Module
