package torrotor.capture;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

public class RecoveryTools {

    /**
     * Maps recovery-file keys to output keys. Only lines whose key appears here are copied, and
     * every other line is dropped. The map is filled once in the static block and only read
     * afterwards.
     */
    private static Hashtable<String, String> m_RecoToDidapiKeyMap = new Hashtable<String, String>();
    
    private RecoveryTools() {
        //prevents calling from the outside
    }
    static {
        m_RecoToDidapiKeyMap.put("program", "program");
        m_RecoToDidapiKeyMap.put("kv", "m_kV");
        m_RecoToDidapiKeyMap.put("ma", "m_mA");
        m_RecoToDidapiKeyMap.put("exptime", "exptime");
        
        m_RecoToDidapiKeyMap.put("promaxsw", "devSwVersion");
        m_RecoToDidapiKeyMap.put("mainname", "m_MainName");
        m_RecoToDidapiKeyMap.put("subname", "m_SubName");
        m_RecoToDidapiKeyMap.put("dap", "m_DAP");
        m_RecoToDidapiKeyMap.put("jawsize", "jawsize");
        m_RecoToDidapiKeyMap.put("jawgeom", "jawgeom");
        
        m_RecoToDidapiKeyMap.put("sensorserial", "m_szDimaxSerialNumber");
        // For the two size keys the converter also writes several derived size lines next to the
        // mapped one.
        m_RecoToDidapiKeyMap.put("smartpanHeight", "m_raw_height");
        m_RecoToDidapiKeyMap.put("smartpanWidth",  "m_raw_width");
        
        // The mapped name is never written for segmask. Its value is split into segmentX and
        // segmentY instead.
        m_RecoToDidapiKeyMap.put("segmask", "segmentY");
        m_RecoToDidapiKeyMap.put("patientSize", "patient_size");
        m_RecoToDidapiKeyMap.put("panLayerPos", "layermm");
        
        
    }
    
    /**
     * The Recovery file output also contains some KV defintions which are not compatible with Romexis.
     * This method converts the Recovery file to a Romexis compatible format.
     * 
     * Problem: Not all values can be converted
     * 
     * 
     * @param recoveryPath full path and filename of the recovery file
     * @param romexisFilePath full path and filename of the romexis compatible file
     * @return true if conversion succeeded 
     */
    public static boolean convertMetadataFileToDidapiFormat(String recoveryPath, String romexisFilePath)  {
        boolean bSuccess = false;
        try {
            BufferedReader br_In = new BufferedReader(new FileReader(recoveryPath));
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(romexisFilePath)));
            
            writer.write("[PARAMS]\r\n\r\n");
            //write all params
            String line = null;
            while ( (line = br_In.readLine()) != null) {
                // The line is split at every '='. A line with no value is skipped, and text after
                // a second '=' is not carried over. The key is trimmed, but the value is copied
                // untrimmed.
                String[] kv = line.split("=");
                if (kv.length > 1) {
                    String key = kv[0].trim();
                    String didapiKey = m_RecoToDidapiKeyMap.get(key);
                    if (didapiKey != null) {  //only write line if key is found
                        String newLine = null;
                        String val = kv[1];
                        newLine = didapiKey + "=" + val;
                        // The mapped m_raw_height line is still written after these three extra
                        // lines, because newLine stays set.
                        if (key.equals("smartpanHeight")) {
                            //special handling for some parameter
                            writer.write("img_size.cy="+ val + "\r\n");
                            writer.write("cal_height=" + val + "\r\n");
                            writer.write("roi_size.cy=" + val + "\r\n");
                        }
                        else if (key.equals("smartpanWidth")) {
                            writer.write("img_size.cx="+ val + "\r\n");
                            writer.write("m_col_counter=" + val + "\r\n");
                            writer.write("cal_width=" + val + "\r\n");
                            writer.write("roi_size.cx=" + val + "\r\n");
                        }
                        else if (key.equals("program")) {
                            // The program line itself is always copied. m_magnification is added
                            // only when the value parses and the code is known, since -1 marks
                            // either failure.
                            int progVal = -1;
                            try {
                                double dVal = Double.parseDouble(val);
                                progVal = (int) Math.round(dVal);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            if (progVal >= 0) {
                                int magVal = getMagnificationValue(progVal);
                                if (magVal >= 0) {
                                    writer.write("m_magnification=" + magVal + "\r\n");
                                }
                            }
                        }
                        else if (key.equals("exptime")) {
                            //convert seconds to milli seconds
                            String msVal = val;
                            try {
                                double dVal = Double.parseDouble(val);
                                dVal *= 1000;
                                msVal = Double.toString(dVal);
                                msVal.replaceAll(",", ".");
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            newLine = didapiKey + "=" + msVal;
                        }
                        else if (key.equals("jawsize"))
                        {
                            //map the kv defs
                            String jawVal = val;
                            try {
                                double dVal = Double.parseDouble(val);
                                int nVal = (int) Math.round(dVal);
                                // Remaps 0 to 2, 1 to 0 and 2 to 1. Any other number, or text that
                                // does not parse, passes through as the original text.
                                if (nVal == 0) {
                                    jawVal = Integer.toString(2);
                                }
                                else if (nVal == 1) {
                                    jawVal = Integer.toString(0);
                                }
                                else if (nVal == 2) {
                                    jawVal = Integer.toString(1);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            newLine = didapiKey + "=" + jawVal;
                        }
                        else if (key.equals("jawgeom"))
                        {
                            //map the kv defs
                            String jawVal = val;
                            try {
                                double dVal = Double.parseDouble(val);
                                int nVal = (int) Math.round(dVal);
                                // Uses the same remapping as jawsize.
                                if (nVal == 0) {
                                    jawVal = Integer.toString(2);
                                }
                                else if (nVal == 1) {
                                    jawVal = Integer.toString(0);
                                }
                                else if (nVal == 2) {
                                    jawVal = Integer.toString(1);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            newLine = didapiKey + "=" + jawVal;
                        }
                        else if (key.equals("segmask")) {
                            //split 32bit value into two 16bit parameter. 
                            //ATTENTION: overwrite exisiting singe parameter
                            newLine = null;
                            int nVal = 0;
                            try {
                                double dVal = Double.parseDouble(val);
                                nVal = (int) Math.round(dVal);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            int segX = (nVal >> 16) & 0xFFFF;
                            int segY = (nVal & 0xFFFF);
                            writer.write("segmentY=" + segY + "\r\n");
                            writer.write("segmentX=" + segX + "\r\n");
                        }
                       
                        if (newLine != null) {
                            writer.write(newLine+"\r\n");
                        }
                    }
                }
            }
            
            //add hard coded params
            writer.write("device="+ "1" + "\r\n");
            // These fixed lines are appended after the copied parameters whatever the input
            // contains.
            writer.write("deviceTypeID="+ "15" + "\r\n");
            writer.write("m_binning="+ "4" + "\r\n");
            writer.write("nPixelSizeH="+ "127" + "\r\n");
            writer.write("nPixelSizeV="+ "127" + "\r\n");
            writer.write("nScanDir="+ "1" + "\r\n");
            
            writer.flush();
            br_In.close();
            writer.close();
            // Any exception, including a missing input file, is printed and makes the result
            // false. In that case the output file may exist in a partly written state.
            bSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bSuccess;
        
    }
    
    /**
     * The KV codes represent program names, the corresponding magnification value (for the width)
     * is needed for the reconstruction.
     * 
     * @param progCode program code
     * @return magnification value >0 or -1 if the code is not known
     */
    private static int getMagnificationValue(int progCode) {
        // Codes that are not listed give -1, and the caller then writes no magnification line.
        int magVal = -1;
        
        //resolve programname to magnification value [mm]
        switch (progCode) {
            case 110:    //full dental                           
                magVal=113; 
                break;                                            
            case 1000:   //rapid exposure: anterior maxilla/mandible
            case 2000:   //rapid exposure: mandible to masteticatory plane
            case 3000:   //rapid exposure molar(s)
                magVal=120; 
                break;             
            case 5100:   //all teeth, early stand
                magVal=150; 
                break;                  
            case 5200:   //all teeth, early stand
                magVal=150; 
                break;   
            case 5300:   //all teeth, early sit left
            case 5400:   //all teeth, early sit central
            case 5500:   //all teeth, early sit right
            case 5600:   //all teeth early, pediatric adolescent standing
            case 5700:   //all teeth early, pediatric adolescent standing
                 magVal=150; 
                break;                                                  
            case 6111:   //full mandible
                magVal=140; 
                break;                                                  
            case 6211:   //segmental mandible, 1 side
            case 6311:   //segmental mandible, other side  
            case 6411:   //segmental mandible, 1 side pediatric adolescent                    
            case 6511:   //segmental mandible, other side pediatric adolecent          
            case 6611:   //full mandible ped. adolescent             
                magVal=135; 
                break;                                            
            case 7100:   //upper aisern 1, early stand             
            case 7200:   //lower aisern 1, early stand          
            case 7300:   //upper aisern 2, early stand   
            case 7400:   //lower aisern 2, early stand         
            case 7500:   //all aisern, early sit 
            case 8100:   //upper aisern 1, early stand             
            case 8200:   //lower aisern 1, early stand          
            case 8300:   //upper aisern 2, early stand   
            case 8400:   //lower aisern 2, early stand   
            case 9100:   //upper aisern 1, early stand             
            case 9200:   //lowee aisern 1, early stand          
            case 9300:   ////upper aisern 2, early stand                         
                magVal=150; 
                break;  
            default:
                magVal=-1;
        }
        return magVal;
    }
    
    public static void encryptMetadataFile(String filename) throws IOException {
       cryptFile(filename, true);
    }
    
    public static void decryptMetadataFile(String filename) throws IOException {
        cryptFile(filename, false);
     }
    
    /**
     * Shifts every character read through FileReader up by one or down by one, so decrypting
     * reverses encrypting. The result goes to filename.tmp first and replaces the original only
     * after the whole file has been copied. A null filename does nothing.
     */
    private static void cryptFile(String filename, boolean encrypt) throws IOException {
        if (filename == null)
            return;
        
        File file = new File(filename);
        File cryptFile = new File(filename + ".tmp");
        boolean write = false;
        try {

            FileWriter cryptFileWriter = new FileWriter(cryptFile);
            FileReader reader = new FileReader(file);
            int character;
            while ((character = reader.read()) != -1)
            {
                if (encrypt) {
                    cryptFileWriter.write(character + 1);
                }
                else {
                    cryptFileWriter.write(character - 1);
                }
            }
            
            reader.close();
            cryptFileWriter.close();
            write = true;
        }
        finally {
            // On an IOException the temporary file is removed, the original is left as it was, and
            // the exception still propagates.
            if (write) {
                // The original is removed first because renaming onto an existing file behaves
                // differently across platforms.
                file.delete();
                cryptFile.renameTo(new File(filename));
            }
            else {
                cryptFile.delete();
            }
        }
    }
    /**
     * Runs one conversion with fixed paths. Failures are only printed.
     */
    public static void main(String[] args) {
        try {       
            RecoveryTools.convertMetadataFileToDidapiFormat("C:/pm3ddata/20091111111111/metadata", "C:/pm3ddata/20091111111111/testi.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
