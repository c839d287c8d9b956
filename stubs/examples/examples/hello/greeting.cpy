      * Stand-in example copybook of the vendor's examples bundle.
       01 GREETING PIC X(12) VALUE "Hello world!".
