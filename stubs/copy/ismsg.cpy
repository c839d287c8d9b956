      * Stand-in for the vendor's system copybook ismsg.cpy.
