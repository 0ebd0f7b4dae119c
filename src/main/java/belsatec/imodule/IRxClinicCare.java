package belsatec.imodule;

import romexis_lib_clinic.types.CDevice;

/**
 * Additional features used in ClinicCare mode
 **/
public interface IRxClinicCare
{
    /**
     * Select Panel by name.
     **/
    public void selectPanel(String _panel);
    
    /**
     * Open Device in DeviceMonitor.
     **/
    public void monitorDevice(CDevice _device) ;
    
    /**
     * View Devices DiagnosticLog.
     * 
     * @param _seriesNumber - Series
     * @param _backupDays
     **/
    public void viewDiagnosticLog(int _seriesNumber, int _backupDays);

}
