/**
 * Gates console output behind debugStatus: print and println write to System.out only while it is
 * true. The no-arg constructor turns it on, and HIDGUI passes false. The Object overloads call
 * toString, so a null argument throws even when output is off.
 */
public class MyDebug {

   private boolean debugStatus = false;

   public MyDebug(){
       debugStatus=true;
   }

    public MyDebug(boolean status){
        debugStatus=status;
    }

    public void enableDebug(){
        debugStatus=true;
    }

    public void disableDebug(){
        debugStatus=false;
    }

    public void print(String s){
        if(debugStatus)
            System.out.print(s);
    }

    public void print(Object s){
        print(s.toString());
    }

    public void println(String s){
        if(debugStatus)
            System.out.println(s);
    }

    public void println(Object s){
        println(s.toString());
    }
}
