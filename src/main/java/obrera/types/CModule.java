package obrera.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import obrera.typesg.Feature;
import obrera.typesg.Module;

/* CLASS DECLARATOR */
public class CModule implements Serializable {

/* MEMBER VARIABLES */
    private Module m_Module;
    private LinkedList<Feature> m_Features;

/* METHODS */
    public CModule() {
        m_Module = new Module();
        m_Features = new LinkedList<Feature>();
    }

    /**
     *
     * @param module
     * @param features
     */
    public CModule(Module module, LinkedList<Feature> features) {
        // Stores the given references as they are, so the caller's feature list stays shared and
        // may be null.
        m_Module = module;
        m_Features = features;
    }

    /**
     * Shallow copy: shares the module and feature list of the given instance.
     *
     * @param clone
     */
    public CModule(CModule clone) {
        // Changes made through either instance show up in both. Use clone() for an independent
        // copy.
        m_Module = clone.m_Module;
        m_Features = clone.m_Features;
    }

    /**
     *
     * @return deep copy of the module and its features
     */
    @Override
    public CModule clone() {
        // Copies the module and each feature through their copy constructors. The feature list
        // must be non-null here, unlike in isDirty() and getFeature().
        Module module = new Module(m_Module);
        LinkedList<Feature> features = new LinkedList<Feature>();
        
        for (Feature feature : m_Features)
        features.add(new Feature(feature));

        return new CModule(module, features);
    }

    /**
     *
     * @return true if the module or any of its features is dirty
     */
    public boolean isDirty() {
        // Needs a non-null module. Once the module is dirty, the feature scan is skipped.
        boolean isDirty = m_Module.isDirty();
        if (m_Features != null && !isDirty)
        for (Feature feature : m_Features) {
            if (feature.isDirty()) {
                isDirty = true;
                break;
            }
        }

        return isDirty;
    }

    /**
     *
     * @return module
     */
    public Module getModule() {
         return m_Module;
    }

    /**
     *
     * @return ID
     */
    public int getModuleID() {
        return m_Module.getModuleID();
    }

    /**
     *
     * @return module code
     * @throws NullPointerException
     */
    public FeatureCode getModuleCode() throws NullPointerException {
        // Returns null when the stored code has no registered FeatureCode.
        return FeatureCode.fromInt(m_Module.getModuleCode());
    }

    /**
     * 
     * @return module code (int)
     */
    public int getModuleCodeInt() {
        // Raw code, returned even when no FeatureCode instance exists for it.
        return m_Module.getModuleCode();
    }

    /**
     *
     * @return number of users
     */
    public int getNumberUsers() {
        return m_Module.getNumberUsers();
    }

    /**
     *
     * @return expiry date
     */
    public int getExpiryDate() {
        return m_Module.getExpiryDate();
    }

    /**
     *
     * @param moduleID module ID
     */
    public void setModuleID(int moduleID) {
        m_Module.setModuleID(moduleID);
    }

    /**
     *
     * @param moduleCode module code
     */
    public void setModuleCode(FeatureCode moduleCode) {
        // moduleCode must be non-null.
        m_Module.setModuleCode(moduleCode.intValue());
    }

    /**
     *
     * @return m_Features
     */
    public LinkedList<Feature> getFeatures() {
        // Returns the live list, so edits to it change this module and anything sharing it.
        return m_Features;
    }

    public void setFeatures(LinkedList<Feature> features) {
        m_Features = features;
    }

    /**
     *
     * @return null if featureCode does not exist
     *         otherwise the matching feature
     */
    public Feature getFeature(int featureCode) {
        // Returns the first match when codes repeat. A null list gives null, as a missing code
        // does.
        if (m_Features != null)
        for (Feature feature : m_Features)
        if (feature.getFeatureCode() == featureCode)
        return feature;
        
        return null;
    }

    /**
     *
     * @param feature
     */
    public void addFeature(Feature feature) {
        // Creates the list on first use, so a module built with a null list can still take
        // features.
        if (m_Features == null)
        m_Features = new LinkedList<Feature>();
        
        m_Features.add(feature);
    }

    /**
     *
     * @return module code followed by the feature codes
     */
    public LinkedList<FeatureCode> getFeatureCodes() {
          LinkedList<FeatureCode> list = new LinkedList<FeatureCode>();
          
          // valueOf throws IllegalArgumentException for an unregistered code, and the feature list
          // must be non-null. With features 3 and 4 under module 1, this returns [1, 3, 4].
          list.add(FeatureCode.valueOf(m_Module.getModuleCode()));
          for (Feature feature : m_Features)
          list.add(FeatureCode.valueOf(feature.getFeatureCode()));
          
          return list;
    }

}
