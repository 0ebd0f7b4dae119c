package obrera.types;

/* INTERFACE DECLARATOR */
public interface ILicense { 

/* METHODS */
    /**
     *
     * @return licensed software ID
     */
    public int getLicensedSoftwareId();

    /**
     *
     * @param request module code
     *                or Feature ID
     * @return state
     */
    public boolean isModuleOrFeatureLicensed(int request);

    /**
     *
     * @param moduleCode
     * @return days until the module or feature expires
     */
    public int getModuleOrFeatureExpirationDays(int moduleCode);

    /**
     *
     * @return state of acquirement
     * @throws LicenseExpiredException
     */
    public boolean acquireLicense() throws LicenseExpiredException;

    /**
     * Releases the acquired license.
     */
    public void releaseLicense();

    /**
     *
     * @param softwareModuleCode of the wanted module.
     * @return state of acquirement
     */
    public boolean acquireModule(int softwareModuleCode);

    /**
     *
     * @param softwareModuleCode of the module to release.
     */
    public void releaseModule(int softwareModuleCode);

    /**
     *
     * @return name the license is issued to
     */
    public String getLicensedTo();
}
