package de.bellero.adept2.model.globals;

/**
 * This abstract class holds all the important components for defining a time model.
 *
 */
public abstract class TimeModelConstants {

    public enum ReferencePoint {

        /**
         * The reference point for the side of an edge that starts at an activity
         */
        START,
    
        /**
         * The reference point for the side of an edge that ends at an activity
         */
        COMPLETION
    }

    /**
     * Four constants, one for each pairing of start and end. The names use END where
     * ReferencePoint uses COMPLETION.
     */
    public enum RelationType {

        START_START              ,                   
                                                     
        START_END                ,                   
                                                     
        END_START                ,                   
                                                     
        END_END                                      
                                                     


    }
    
    /**
     * Different values used to provide a base granularity of the different time model a
     * activities and control edges.
     *
     */
    public enum BaseGranularity {
        
        /** Granularity values **/
        SECOND          ,
        /**
         * Declared from finest to coarsest. Reordering these constants changes the results of
         * ordinal() and compareTo().
         */
        MINUTE          ,
        HOUR            ,
        DAY             ,
        MONTH           ,
        YEAR

    }

}
