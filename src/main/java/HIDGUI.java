import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

//---------------------------------------------------------------------------
public class HIDGUI {

    // Private data
    //
    private String bufferHex;
    private MyDebug dbg =new MyDebug(false);

    // Public GUI data
    //
    public int startAddressHex;
    public int extendedAddressHex;
    public int numPacketsStr;        // Number of packets that make up the buffer data
    public int progressPacket;
    public String packetsStr[];       // array of String   : data
    public int addressesHex[];        // array of integers : addresses
    public String Hex_UPGvers;        // UPG file header
    public String Hex_product;        // UPG file header
    public int Hex_vid;               // UPG file header
    public int Hex_pid;               // UPG file header
    public String Hex_sn;             // UPG file header
    public String Hex_fw;             // UPG file header
    public String Hex_note;           // UPG file header

    // packet sizes (hex chars / bytes)
    //
    final int SIZE_PACKET_STRING = 116;
    final int SIZE_PACKET_BYTES = SIZE_PACKET_STRING/2;

    public native int HIDOpen(int vid, int pid);

    public native int HIDClose();

    public native int HIDFindDevice(int vid, int pid, String sn, int size_sn, String product, int size_product) throws UnsatisfiedLinkError ;

    public native int HIDSetDynKey();

    public native int HIDEraseDevice();

    public native int HIDProgramStart();

    public native int HIDProgramDevice(int address, String packet, int sizepacket);

    public native int HIDProgramComplete();

    public native int HIDGetData(int address, String packet, int sizepacket);

    public native int HIDProgramDeviceDebug(int vid, int pid);

    //---------------------------------------------------------------------------
    // Constructor: Attempt to load HID_Layer runtime
    //
    public HIDGUI() throws UnsatisfiedLinkError {
        try {
            dbg.println("Platform string for library HID_Layer : $"+ System.mapLibraryName("HID_Layer")+"$");
            System.loadLibrary("HID_Layer");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("GUI->Error loading HID_Layer");
        }
    }

    //---------------------------------------------------------------------------
    // Function read Intel hex code with strings of records w cr/chk only
    //
    public int readFileHex(String pathHex, int cripto) {
        BufferedReader br;
        FileInputStream fstream = null;
        DataInputStream in = null;
        try {
            // Apre il file da leggere
            if (cripto == 0) {
	            // Apre il file da leggere
	            fstream = new FileInputStream(pathHex);
	            in = new DataInputStream(fstream);
	            br = new BufferedReader(new InputStreamReader(in));
            } else {
            	// Apre il file cifrato
            	File fsource = new File(pathHex);
            	br = ToolDiDecrittazione.upload(fsource);
            }
            String strLine="";
            String rowDataHex="";
            bufferHex = "";
           
            //leggo il primo campo UPG (che contiene la versione)
            Hex_UPGvers = br.readLine();
            System.out.println("GUI->UPG file version: " + Hex_UPGvers);

            if ((Hex_UPGvers.equals(""))   ||     // ok
                (Hex_UPGvers.equals(""))) {     // ok   
                //prosegue con l'upload dell'upg file
                    
       //leggo i campi successivi del file UPG : Product + VID + PID + S/N + fw code + note
                Hex_product = br.readLine();		// Nome del product
                System.out.println("GUI->Product: " + Hex_product);
                strLine= br.readLine();			    // {VID}:{PID}:{S/N}
                Hex_vid = Integer.parseInt(strLine.substring(0,4),16);    //leggo nel formato esadecimale (che sarà una stringa)
                System.out.println("" + Integer.toHexString(Hex_vid));
                Hex_pid = Integer.parseInt(strLine.substring(5,9),16);    //idem
                System.out.println("GUI->PID: " + Integer.toHexString(Hex_pid));
                Hex_sn = strLine.substring(10);		// Serial number
                System.out.println("GUI->S/N: " + Hex_sn);
                Hex_fw = br.readLine();			    // Fw code
                System.out.println("GUI->fw code: " + Hex_fw);
                Hex_note = br.readLine();		    // Note
                System.out.println("GUI->note: " + Hex_note);

            //inizializzazioni prima di caricare i dati
                startAddressHex = -1;
                extendedAddressHex = 0;

            //leggo dal file UPG l'intero programma
                if (Hex_vid != 0 || Hex_pid != 0) { //controllo vid e pid <> 0
                    while ((strLine = br.readLine()) != null )   {
                        rowDataHex = extractRowDataHex(strLine, bufferHex.length());
                        if(rowDataHex.equals("ERR")) {
                            System.out.println("GUI->UPG file corrupted");
                            return -1;    //ci pensa chi chiama
                        }
                        bufferHex += rowDataHex;
                    }
                    System.out.println("GUI->all data UPG file has been loaded");
                }
                else System.out.println("GUI->vid & pid not found: all data UPG file has not been loaded");    
            } 
            else {
                System.out.println("GUI->UPG file invalid");
            	return -2;
            }
            if (cripto == 0) {
            	//chiudo il file UPG
                in.close();
            	fstream.close();
            }
        } catch (Exception e) { // gestisce le eccezioni
            System.err.println("GUI->Error read file UPG: " + e.getMessage());
            return -1;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }   // chiude il file UPG anche sulle uscite anticipate
        }
        return 1;
    }

//---------------------------------------------------------------------------
// Function to check crc of 'rowFile' that is array of Hex char's
//
    private int checkCrc(int crcFile, int rowLenghtBytes, String rowFile) {
        int crcCalc=0;
        //
        // data in form of string, just interpret the sub-strings as Hex
        dbg.println("GUI->row for crc calculation : " + rowFile);
        //
        // len bytes of current data row + length byte (1 byte) + address bytes (2 bytes) + type byte (1 byte)
        for (int i = 0; i < rowLenghtBytes + 4; i++) {
            String str = rowFile.substring(1 + i * 2, 1 + i * 2 + 2);
            crcCalc += Integer.parseInt(str, 16);
        }
        //
        crcCalc = (~crcCalc + 1); // Two's complement
        if ((crcCalc & 0xFF) != crcFile) {
            dbg.println("GUI->error crc calculate: " + Integer.toHexString(crcCalc & 0xFF));
            return -1;
        } else
            dbg.println("GUI->crc calculate: " + Integer.toHexString(crcCalc & 0xFF));
        return 1;
    }

// Function read a row of Intel hex code w cr/chk only
// Elaborate and extract data of the current String row
// return the rowDataHex extracted

    private String extractRowDataHex(String rowFileHex, int currDataLen) {
        String rowDataHex = "";
        int addressVer = 0;
        int rowLenght;
        int typeRow;
        int address;
        int crcFile;
        int addressCurrExt = 0;

        if (rowFileHex.length() > 0) {
            // Row lenght Hex (standard Hex Intel)
            rowLenght = 2 * Integer.parseInt(rowFileHex.substring(1, 3), 16); // convert hex to dec
            dbg.println("GUI->rec lenght: (str)"+ rowFileHex.substring(1,3) + " (dec)" + rowLenght);
            // Type record Hex (standard Hex Intel) 00 (data)  01 dati finiti  04 extended address
            typeRow = Integer.parseInt(rowFileHex.substring(7, 9), 16);
            dbg.println("GUI->type: (str)"+ rowFileHex.substring(7,9)+ " (dec)" + typeRow);
            // Row Address Hex (standard Hex Intel)
            address = Integer.parseInt(rowFileHex.substring(3, 7), 16);
            dbg.println("GUI->address: (str)"+ rowFileHex.substring(3,7)+ " (dec)" + address);
            // Row crc Hex (standard Hex Intel)
            crcFile = Integer.parseInt(rowFileHex.substring(9 + rowLenght, 9 + rowLenght + 2), 16);
            dbg.println("GUI->crc file: " + Integer.toHexString(crcFile));
            // Check row crc
            if (checkCrc(crcFile, (rowLenght / 2), rowFileHex) < 0) {
                return "ERR";
            }
            switch (typeRow) {
                case 0: { //se e' un rec dati
                    if (startAddressHex == -1) { // set start address
                        startAddressHex = extendedAddressHex + address;
                        dbg.println("GUI->start address: (hex)"+ Integer.toHexString(startAddressHex)+ " (dec)" + startAddressHex);
                    }
                    //
                    // address verify (check continuity of current address with current len of buffer data)
                    addressVer = startAddressHex + (currDataLen / 2);
                    addressCurrExt = extendedAddressHex + address; // calculated current address
                    dbg.println("GUI->address " + addressCurrExt + " address to verify " + addressVer);
                    if (addressCurrExt != addressVer)
                          return "ERR";
                    //
                    rowDataHex = rowFileHex.substring(9, 9 + rowLenght); // estraggo
                    dbg.println("GUI->single row data Hex: " + rowDataHex);
                    break;
                }
                case 4: { // tipo extended address row
                    if (address == 0 && rowLenght == 4) {
                        extendedAddressHex = (Integer.parseInt(rowFileHex.substring(9, 13), 16) << 16) & 0xFFFF0000; //estraggo come Hex l'extended address (high bytes)
                        dbg.println("GUI->extended address: (hex)"+ Integer.toHexString(extendedAddressHex)+ " (dec)" + extendedAddressHex);
                        break;
                    }
                    else return "ERR";
                }
            }
        }
        return rowDataHex;
    }

//---------------------------------------------------------------------------
// Function build array packets with string data and address ini hex
//
    public void buildArrayPacketsHex() {
        int i=0, idx = 0;
        int sizeBuff = bufferHex.length();
        if (sizeBuff > 0) {
            numPacketsStr = sizeBuff / SIZE_PACKET_STRING;
            if ((sizeBuff % SIZE_PACKET_STRING) > 0) numPacketsStr++;
            dbg.println("GUI->array data size:" + numPacketsStr + " buf size: " + sizeBuff);
            packetsStr =   new String[numPacketsStr];
            addressesHex = new int[numPacketsStr];
            //
            for (i = 0; i < numPacketsStr; i++) {
                addressesHex[i] = startAddressHex + SIZE_PACKET_BYTES * i;
                if (((sizeBuff-idx)) >= SIZE_PACKET_STRING) {
                    packetsStr[i]  = bufferHex.substring(idx, idx += SIZE_PACKET_STRING);
                } else {
                    packetsStr[i]  = bufferHex.substring(idx, idx += (sizeBuff % SIZE_PACKET_STRING));
                }
                dbg.println("GUI->data[" + i +"]: "+ packetsStr[i] + " - " + addressesHex[i]);
            }
            dbg.println("GUI->build packets complete");
        }
        else dbg.println("GUI->no data found to build packets array");
    }

//---------------------------------------------------------------------------
// Function to say which step of the update has failed
//
    private static boolean failed(int result, String step) {
        if (result != 1) System.out.println("GUI->" + step + " failed: " + result);
        return result != 1;
    }

//---------------------------------------------------------------------------
// Start: load the UPG file args[0] (args[1] = cripto) and program the device,
// on the simulation HIDGUI_FAKE when HID_Layer or the device is missing
//
    public static void main(String[] args) {
        int cripto = (args.length > 1) ? Integer.parseInt(args[1]) : 0;
        HIDGUI gui = new HIDGUI();
        if (gui.readFileHex(args[0], cripto) < 1) return;
        gui.buildArrayPacketsHex();
        int found = 0;
        try {
            found = gui.HIDFindDevice(gui.Hex_vid, gui.Hex_pid, gui.Hex_sn, gui.Hex_sn.length(), gui.Hex_product, gui.Hex_product.length());
        } catch (UnsatisfiedLinkError e) {
            System.err.println("GUI->HID_Layer not loaded: " + e.getMessage());
        }
        if (found != 1) {
            gui = new HIDGUI_FAKE();
            gui.readFileHex(args[0], cripto);
            gui.buildArrayPacketsHex();
        }
        if (failed(gui.HIDOpen(gui.Hex_vid, gui.Hex_pid), "open") || failed(gui.HIDSetDynKey(), "set dyn key")
                || failed(gui.HIDEraseDevice(), "erase") || failed(gui.HIDProgramStart(), "program start")) return;
        for (gui.progressPacket = 0; gui.progressPacket < gui.numPacketsStr; gui.progressPacket++) {
            int i = gui.progressPacket, size = gui.packetsStr[i].length() / 2;
            if (failed(gui.HIDProgramDevice(gui.addressesHex[i], gui.packetsStr[i], size), "program packet " + i)
                    || failed(gui.HIDGetData(gui.addressesHex[i], gui.packetsStr[i], size), "check packet " + i)) return;
        }
        if (failed(gui.HIDProgramComplete(), "program complete") || failed(gui.HIDClose(), "close")) return;
        System.out.println("GUI->" + gui.progressPacket + " packets programmed");
    }
}
