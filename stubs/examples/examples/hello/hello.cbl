      * Stand-in example of the vendor's examples bundle: shows a greeting.
       IDENTIFICATION DIVISION.
       PROGRAM-ID. HELLO.
       DATA DIVISION.
       WORKING-STORAGE SECTION.
       COPY "greeting.cpy".
       PROCEDURE DIVISION.
       MAIN.
           DISPLAY GREETING.
           STOP RUN.
