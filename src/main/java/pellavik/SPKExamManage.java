/*
 * Connects an HTML exam page to the exam object held in cExam. Page scripts call the public
 * methods to log in, read test-set JSON, load and save per-user test state, and capture microphone
 * audio. Errors go back to the page through spk_error. Audio work runs as JavaFX Tasks on one
 * single-thread executor, so a mic check, a recording and an MP3 conversion queue behind each
 * other, and each start method first cancels and briefly awaits the task it replaces. After a
 * conversion succeeds, a named background thread joins the question's TEMP mp3 pieces with ffmpeg,
 * encrypts and archives them, and saves an exam status, recording failures in the static
 * previousMergeError flag and errorThreadInfo map. Level polling sets the static
 * check_info_level_issue flag, which addQuestionInterviewIdInStateFile turns into a saved error
 * question and which login and resume clear.
 */
package pellavik;

import cbtutil.CommonConstant;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Instances hold per-page audio task handles, while the static fields below are shared with every
 * other instance and with the merge threads.
 */
public class SPKExamManage {
	
	/**
	 * Exam object through which this class reads configuration, writes logs, loads and saves test
	 * state, and reaches the web engine and the application window.
	 */
	private cbtSPKExam cExam;
	/**
	 * Static and shared by all instances: it turns true once a merge or archive step fails three
	 * times, after which each later conversion success and the merge checks raise a FileMergeError
	 * to the page. Nothing in this class sets it back to false.
	 */
	public static boolean previousMergeError = false;
	/**
	 * Failed merge threads keyed by "MeargeFileThread" plus the temp file name without extension;
	 * an existing key is not replaced, so the first failure for a file is kept.
	 */
	public static Map<String, ThreadInfo> errorThreadInfo = new HashMap<String, ThreadInfo>();

	/**
	 * Smallest interview id passed to saveThreadState so far, or 0 when none has been; only a
	 * smaller id moves the saved resume position back.
	 */
	public static long latestThreadStateInFile = 0;
	public String testSetDir = "";
	final String KeyLoginCode = "loginCode";
	final String testSetId = "exam_set_id";
	/**
	 * Opaque JSON text that the page stores and reads back through setStateJson and getStateJson;
	 * it starts as an empty object.
	 */
	public String SRStateJson = "{}";
	/**
	 * One worker thread runs mic-check, recording and MP3 conversion tasks in submission order, so
	 * a running task holds up the next until it ends or is cancelled.
	 */
	protected final ExecutorService executor = Executors.newSingleThreadExecutor();
	protected Task<Integer> taskMicCheck = null;
	protected Future<Integer> taskMicCheckFuture = null;
	protected Task<RecordSoundInfo> taskRecording = null;
	protected Future<RecordSoundInfo> taskRecordingFuture = null;
	/**
	 * Volume-scaled PCM from the last stopRecordSound; its position marks how many bytes were
	 * captured, which saveRecordedSound turns into the frame count.
	 */
	protected ByteBuffer recordedSound = null;
	protected Task<ConvMP3CmdInfo> taskConvMP3 = null;
	/**
	 * Capture format shared by the mic check, recording and WAV writer: 44100 Hz, 16-bit signed
	 * little-endian mono, so one frame is two bytes and one second is 88200 bytes.
	 */
	protected final float sampleRate = 44100;
	protected final int sampleSizeInBits = 16;
	protected final int channels = 1;
	protected final boolean signed = true;
	protected final boolean bigEndian = false;
	/**
	 * Ascending thresholds: convRecLevel returns the index of the first entry strictly greater
	 * than a level, giving meter steps 0 to 10.
	 */
	protected final int recLevels[] = { 33, 65, 130, 260, 519, 1036, 2067, 4125, 8231, 16422, 32767 };
	/**
	 * Number of most recent read chunks pooled into each RMS level value.
	 */
	protected final int levelMeterNumPast = 2;
	protected final String startPageName;
	/**
	 * Static state for the benchmark timers in getRecordLevel: 1 means a deadline is armed, 0
	 * means the next out-of-range poll arms a fresh one. Starting or stopping a recording resets
	 * both.
	 */
	protected static int addDateCheckFlag=0;
	protected static int addDateCheckFlagforHigh=0;
	/**
	 * Static flag set by getRecordLevel when a level stays outside a benchmark past its time limit
	 * and that benchmark's flag is "1"; login and the resume paths clear it.
	 */
	protected static boolean check_info_level_issue = false;
	/**
	 * When true, every out-of-range poll re-arms its deadline in getRecordLevel, so no benchmark
	 * issue can be raised while on the environment recording page.
	 */
	protected boolean check_env_recording_page = false;
	Date addDate;
	/**
	 * Epoch-millisecond deadlines of the low and high benchmark timers.
	 */
	protected long updatedTimeInMilliseond;
	protected long updatedTimeInMilliseondforHigh;
	
	/**
	 * Benchmark settings read once at construction: levels compared with the raw RMS value, flags
	 * that enable the issue when "1", and times in milliseconds added to the current time.
	 */
	int infoLevel_LowBenchMark;
	String infoLevel_LowBenchMark_Flag;
	int infoLevel_LowBenchMark_Time;
	int infoLevel_HighBenchMark;
	String infoLevel_HighBenchMark_Flag;
	int infoLevel_HighBenchMark_Time;
	
	String sr_check_mp3_file_name;
    private  static String accessToken ;
	/**
	 * Access token cached after the first successful generation and reused for each later status
	 * upload.
	 */
	public String sr_accessToken = null;

	/**
	 * Each of the four numeric benchmark settings must be present and a decimal integer, or
	 * Integer.parseInt makes the constructor throw NumberFormatException.
	 */
	public SPKExamManage(cbtSPKExam pExam, String start_page_name) {

		cExam = pExam;
		// The host's ifDir gets "testset/" appended directly, with no separator inserted.
		testSetDir = pExam.ifDir + "testset/";
		startPageName = start_page_name;
		infoLevel_LowBenchMark =  Integer.parseInt(cExam.getConfig("infoLevel_LowBenchMark"));
		infoLevel_LowBenchMark_Flag =  cExam.getConfig("infoLevel_LowBenchMark_Flag");
		infoLevel_LowBenchMark_Time =  Integer.parseInt(cExam.getConfig("infoLevel_LowBenchMark_Time"));
		infoLevel_HighBenchMark =  Integer.parseInt(cExam.getConfig("infoLevel_HighBenchMark"));
		infoLevel_HighBenchMark_Flag =  cExam.getConfig("infoLevel_HighBenchMark_Flag");
		infoLevel_HighBenchMark_Time =  Integer.parseInt(cExam.getConfig("infoLevel_HighBenchMark_Time"));
	}

	public void writeLog(String log){

		cExam.writeLog(log);
	}

	/**
	 * Builds the termstate recording base name from the MAC id, "_termstate_rec_test_" and a
	 * yyyyMMddHHmmss timestamp, and remembers it so SendSRCheckMp3Thread later uploads the
	 * matching mp3; call it before isUploadTermStateMp3.
	 */
	public String getTermStateFileName() {
		 termStateLogWrite("Start getTermStateFileName");
		 //Fetch date
		 String datetime  = cExam.getDateStr("yyyyMMddHHmmss");
		 cbtAdmExam cbtObj = new cbtAdmExam();
		//Fetch mac_id
		 String mac_id = cbtObj.getMacId();
		 String filename  = mac_id+"_termstate_rec_test_"+datetime;
		 sr_check_mp3_file_name = filename;
		 termStateLogWrite("End getTermStateFileName");
		return filename;
	}

	/**
	 * Posts a multipart/form-data request with examCenterId, statusCode, macId and hostName
	 * fields, and for status "T014" also attaches appDir/cbt/applog/<fileName>.mp3. Every failure,
	 * including an HTTP error status or a missing file, is only logged, so the caller gets no
	 * result.
	 */
	public void sendSRCheckStatus(String status_code, String fileName) {
		termStateLogWrite("Start sendSRCheckStatus function");
		HttpURLConnection con = null;
		// A random UUID in the boundary keeps it from matching text inside the field values or the
		// mp3 bytes.
		String boundary = "----------" + UUID.randomUUID().toString();
		InputStream in = null;
		BufferedInputStream fin_ = null;
		DataOutputStream out = null;
		try {
			TerminalAppConfig terminalAppConfig = cExam.getTerminalAppConfig();
			String srCheckStatusURL =  cExam.getConfig("srcheckstatusAPI");
			cbtAdmExam cbtObj = new cbtAdmExam();
			String macId = cbtObj.getMacId();
			String hostName = cbtObj.getPcHostName();
			// A token is generated only while none is cached; a null token is not stored, so the
			// next call tries again.
			if (sr_accessToken == null) {
				AccessToken accessTokenObj = cExam.generateAccessToken();
				termStateLogWrite("accessToken before set : " +  (accessTokenObj.getAccessToken() != null ? "***" : null));
				if (accessTokenObj.getAccessToken() != null) {
					sr_accessToken = accessTokenObj.getAccessToken();
				}
			}
			
			termStateLogWrite("sr check status url: " + srCheckStatusURL);
			termStateLogWrite("sr_accessToken : " + (sr_accessToken != null ? "***" : null));
			termStateLogWrite("examCenterId : " + terminalAppConfig.getExamCenterId());
			termStateLogWrite("status_code: " + status_code);
			termStateLogWrite("macId: " + macId);
			termStateLogWrite("hostName: " + hostName);
			URL url = new URL(srCheckStatusURL);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
		    con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("accessToken",sr_accessToken);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Each part is introduced by a "--boundary" line written here, after which
			// writeFormParam adds the part's headers, value and line break.
			out = new DataOutputStream(con.getOutputStream());
			out.writeBytes( "--" + boundary + "\r\n");
			writeFormParam(out, "examCenterId", terminalAppConfig.getExamCenterId());
			out.writeBytes( "--" + boundary + "\r\n");
			writeFormParam(out, "statusCode", status_code);
			out.writeBytes( "--" + boundary + "\r\n");
			writeFormParam(out, "macId", macId);
			out.writeBytes( "--" + boundary + "\r\n");
			writeFormParam(out, "hostName", hostName);
			if (status_code.equals("T014")) {
				String mp3file_path = cExam.appDir + "/cbt/applog/"+ fileName + ".mp3";
				File file_ = new File(mp3file_path);
				int filetimercounter  = 0;
				// Polls for the mp3 up to eleven times with a one-second sleep after each miss, so
				// it waits at most about eleven seconds; if the file is still absent the
				// FileInputStream below throws and the upload is logged as failed.
				while (filetimercounter <= 10) {
					if (file_.exists())
						break;
					TimeUnit.SECONDS.sleep(1);
					filetimercounter++;
				}
				termStateLogWrite("upload mp3 file:" + file_.getName());
				
				out.writeBytes( "--" + boundary + "\r\n");
				out.writeBytes( "Content-Disposition: form-data; name=\"srcheck_file\"; filename=\"" + file_.getName() + "\"\r\n");
				out.writeBytes( "Content-Type: application/octet-stream\r\n\r\n");

				// Copies the file one byte per call; the buffered stream still reads the disk in
				// blocks.
				fin_ = new BufferedInputStream(new FileInputStream(file_));
				int data = 0;
				while ((data = fin_.read()) != -1) {
					out.write(data);
				}
				out.writeBytes( "\r\n");
			}	
			// Closing boundary; asking for the response stream next completes the request and
			// waits for the server.
			out.writeBytes( "--" + boundary + "--" );
			in = con.getInputStream();
			// The response lines are joined without separators and only logged.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			 StringBuilder response = new StringBuilder();
			 for (String str; (str = reader.readLine()) != null; ) response.append(str);
			 termStateLogWrite("sendSRCheckStatus Response: %s"+response.toString());
		}
		catch (Exception e) {
			termStateLogWrite("Exception in sendSRCheckStatus " + e);
		}
		finally {
			// Closes the file first, then flushes and closes the request stream, then the response
			// stream; an IOException here is logged and the remaining closes are skipped.
			try {
				if(fin_ != null) fin_.close();
				if(out != null) { out.flush(); out.close();}
				if(in != null) in.close();
				termStateLogWrite("SendSRCheckStatus finally block");
			}
			catch (IOException io){
				termStateLogWrite("Exception in sendSRCheckStatus finally block " + io);
			}
		}
		termStateLogWrite("End sendSRCheckStatus function");
	}

	/**
	 * Starts the upload on a thread named "SendSRCheckMp3Thread" so the caller does not block for
	 * up to eleven seconds; poll isSRCheckStatusThreadCompleted to learn when it has ended.
	 */
	public void isUploadTermStateMp3() {
		termStateLogWrite("Completed Download Thread Check Function.");
		try {
			termStateLogWrite("isUploadTermStateMp3 function start");
			SendSRCheckMp3Thread sendSRCheckMp3Thread = new SendSRCheckMp3Thread("SendSRCheckMp3Thread", this);
			sendSRCheckMp3Thread.setName("SendSRCheckMp3Thread");
			sendSRCheckMp3Thread.start();
			termStateLogWrite("isUploadTermStateMp3 function end");
		}
		catch(Exception e) {
			termStateLogWrite("Exception in isUploadTermStateMp3 function " + e);
		}
	}
	
	/**
	 * Scans every live JVM thread for names starting with "SendSRCheckMp3Thread" and returns true
	 * only when none is alive. Threads started by any instance count, and an exception during the
	 * scan gives false.
	 */
	public boolean isSRCheckStatusThreadCompleted() {
		try {
			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			int threadCnt = 0; 
			for (Thread t : threads) {
				String name	 = t.getName();
				if(name.startsWith("SendSRCheckMp3Thread")) {
					threadCnt++;
				}
			}
			termStateLogWrite("Completed SendSRCheckMp3Thread Check Function threadCnt is : " + threadCnt);
			if(threadCnt > 0) {
				return false;
			}	
			return true;
		} catch (Exception e) {
			termStateLogWrite("Exception in isSRCheckStatusThreadCompleted function " + e);
		}
		return false;
	}
	
	/**
	 * Writes the exception text and each stack frame, indented by four spaces, to the host log,
	 * then prints the trace to standard error.
	 */
	protected void logException(Throwable e){
		cExam.writeLog(e.toString());
		for (StackTraceElement elem : e.getStackTrace()){
			cExam.writeLog("    " + elem.toString());
		}
		e.printStackTrace();
	}
	/**
	 * Logs the exception and also surfaces it on the page through spk_error.
	 */
	protected void logExceptionJS(Throwable e){
		logException(e);
		throwJSError(e.toString());
	}
	protected void throwJSError(String msg){
		// escape the message so it stays inside the single-quoted JS string literal
		String escaped = (msg == null) ? null : msg.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n");
		// Example: the message a'b becomes spk_error('a\'b'), so the quote no longer ends the
		// literal; a null message is formatted as the text null.
		cExam.engine.executeScript(String.format("spk_error('%s')", escaped));
	}

	/**
	 * File URI of the spkexam HTML folder under the host's baseHtmlDir, joined by plain
	 * concatenation.
	 */
	public String getHtmlBaseURI(){
		return "file:///" + cExam.baseHtmlDir + "spkexam/html/";
	}
	/**
	 * This and the similar delegating methods below catch any error from the host, report it to
	 * the page as spk_error and give the page null instead of an exception.
	 */
	public String getInitialParam(String key){
		try{
			return cExam.initialParams.get(key);
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public void incTestsetId(){
		try{
			cExam.incTestsetId();
		}catch(Throwable e){
			logExceptionJS(e);
		}
	}
	public String getCompTransUrl(){
		try{
			return cExam.getCompTransUrl();
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public String getSUrl(){
		return cExam.strSUrl;
	}
	public String getStartPageName(){
		return startPageName;
	}
	/**
	 * The template name is appended to the host's htmlTemplateDir, so it must be relative to that
	 * folder.
	 */
	public String getHtmlTemplate(String tmplFileName){
		try{
			return cExam.readFile(cExam.htmlTemplateDir + tmplFileName);
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public String getCurTestSetId(){
		return cExam.currTestSetId;
	}
	public String getCurStudentGrade(){
		// Reads the static grade held by cbtExamBase, which is shared by all exam objects.
		return cbtExamBase.curStudentGrade;
	}
	public String getCurExamEndDate(){
		return cExam.curExamEndDate;
	}
	public String mkSectionList(){
		try{
			return cExam.mkSectionList();
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public String makeAnsBaseDir(){
		return cExam.makeAnsBaseDir();
	}
	public void loadContent(String html){
		try{
			cExam.engine.loadContent(html);
		}catch(Throwable e){
			logExceptionJS(e);
		}
	}
	/**
	 * Stops the mic check and any recording before asking the app to load the URL, so the single
	 * executor is idle and the microphone closed when the next page starts audio work.
	 */
	public void redirect(String url){
		try{
			cExam.writeLog("redirect to %s", url);
			stopMicCheck();
			stopRecordSound(0);
			cExam.jvApp.JHttpRequest(url, "", "GET");
		}catch(Throwable e){
			logExceptionJS(e);
		}
	}
	/**
	 * Updates the replay count in the user's state file and saves it; when no state exists nothing
	 * is written.
	 */
	public void setReplyClickCount(String interviewId, String count, String login_id){
		try{
			SPKExamTestState ts = cExam.loadTestState(login_id);
			if(ts != null){
				ts.setReplyCount(interviewId, cExam, count);
				cExam.saveTestState(ts);
			}
		}catch(Throwable e){
			logExceptionJS(e);
		}
	}
	/**
	 * Authenticates through the host and returns loginCode-apply_id-exam_year-exam_kaiji with an
	 * empty part for each missing field: loginCode 1, apply_id A9, no exam_year and exam_kaiji 2
	 * give "1-A9--2". Any exception, such as a missing loginCode entry, yields null and a page
	 * error.
	 */
	public String chkLogin(String examId, String password){
		String loginCodeAndApplyId = "";
		String result = "";
		try{
			cExam.writeLog("chkLogin: examId=%s, password=***", examId);
			Map <String, Object> examInfo = cExam.getSpkExamUserInfo(examId, password);
			String loginCode = examInfo.get(KeyLoginCode).toString();
			result = (examInfo.get("result") != null) ? examInfo.get("result").toString() : null;
			cExam.writeLog("result: " + result);
			if((result != null) &&
					 (result.equals("1"))){
				check_info_level_issue = false;

				cExam.writeLog("chkLogin: login OK currExamId=%s, currTestSetId=%s",
											 cExam.currExamId, cExam.currTestSetId);
				SPKExamTestState ts = cExam.loadTestState(examId);
				if (ts == null) {
					cExam.writeLog("Failed to set resume interview id: %s", examId);
				}
				if(ts != null) {
					// After a restart from the beginning, created_at is set to now in the JST zone
					// and the one-shot flag is cleared before saving, so the reset happens once
					// per restart.
					if(ts.questionStateToBeginningClicked == true) {
						cExam.writeLog("ts.questionStateToBeginningClicked" +ts.questionStateToBeginningClicked);
						cExam.writeLog("This exam restarted From Begining");
						try {
							SimpleDateFormat createdAtsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							createdAtsdf.setTimeZone(TimeZone.getTimeZone("JST"));
							ts.created_at = createdAtsdf.format(new Date());
							ts.questionStateToBeginningClicked = false;
							cExam.writeLog("Setting Exam Start Time");
							cExam.saveTestState(ts);
							cExam.writeLog("End to Set Exam Start Time");
						}catch(Throwable e) {
							cExam.writeLog("Exception to set created_at while StartFromBegining Exam."+"Exception :" +e);
							logExceptionJS(e);
						}
					}
				}	
			}
			loginCodeAndApplyId = loginCode;
			
			String applyIdFromAPI = (examInfo.get("apply_id") != null) ? examInfo.get("apply_id").toString() : ""; 
			String yearAPI = (examInfo.get("exam_year") != null) ? examInfo.get("exam_year").toString() : "";
			String kaijiAPI = (examInfo.get("exam_kaiji") != null) ? examInfo.get("exam_kaiji").toString() : ""; 
			loginCodeAndApplyId =  loginCodeAndApplyId + "-" +  applyIdFromAPI + "-" + yearAPI +"-"+ kaijiAPI;
			
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
		return loginCodeAndApplyId;
	}
	public String getLoginErrMess(String loginCode){
		try{
			return cExam.getLoginErrMess(loginCode);
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public boolean chkAdmPassword(String password){
		// Compares the entered password with the loPass setting; a null password gives false
		// because equals rejects null.
		return cExam.getConfig("loPass").equals(password);
	}
	/**
	 * Returns the saved state for login_id, or creates one from the booklet, apply id, year and
	 * kaiji when none exists; null when creation fails or an exception is raised, the latter also
	 * reported to the page.
	 */
	public SPKExamTestState loadOrCreateTestState(String login_id, String booklet_name, String apply_id, String year, String kaiji){
		try	{
			SPKExamTestState ts = cExam.loadTestState(login_id);
			if(ts == null){
				ts = cExam.createSPKExamTestState(login_id, booklet_name, apply_id, year, kaiji, null);
				if(ts == null){
					cExam.writeLog("Failed to create new SPKExamTestState: %s %s", login_id, booklet_name);
				}
			}
			return ts;
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}

	/**
	 * Clears the current window's cached API response before exiting the app; an exception is
	 * reported to the page.
	 */
	public void exitApplication(){
		try {
			if(cExam.jvApp.currObj != null){
				cExam.jvApp.currObj.apiResponseMap = null;
			}
			cExam.jvApp.exit();

		} catch (Exception e) {
			logExceptionJS(e);
		}
	}

	/**
	 * True only when the saved state marks an audio error and names a non-empty question for it; a
	 * failed load is logged and gives false.
	 */
	public boolean checkInfoLevelError(String login_id) {
		boolean checkInfoLevelErrorflag = false;
		
		try {
			 writeLog("checkInfoLevelError() "+login_id);
			SPKExamTestState ts = cExam.loadTestState(login_id);
			if (ts == null) {
				writeLog("Failed to get exam Id of info level from state file : " + login_id);
			}
			if(ts.is_audio_error_occure == true) {
				if (ts.question_on_error_occure != null && !ts.question_on_error_occure.isEmpty()) {
					checkInfoLevelErrorflag = true;
				}
			}

		} catch (Throwable e) {
			writeLog("loadTestState: TestState file not found" );
			return checkInfoLevelErrorflag;
		}
		writeLog("checkInfoLevelError error :" +checkInfoLevelErrorflag );
		return checkInfoLevelErrorflag;
	}
	
	/**
	 * Returns the saved resume_element_id when it is non-empty, otherwise null.
	 */
	public String getResumeElementId(String login_id) {
		String resume_element_id = null;
		try {
			 writeLog("getResumeElementId() "+login_id);
			SPKExamTestState ts = cExam.loadTestState(login_id);
			if (ts == null) {
				writeLog("Failed to get exam Id of info level from state file : " + login_id);
			}
			if (ts.resume_element_id != null && !ts.resume_element_id.isEmpty()) {
				resume_element_id = ts.resume_element_id;
			}

		} catch (Throwable e) {
			logException(e);
		}
		writeLog("getResumeElementId  resume_element_id :" +resume_element_id );
		return resume_element_id;
	}
	
	/**
	 * Chooses where the exam resumes, loading or creating state first. An audio error recorded
	 * after the exam ended resumes at the error question and reopens the exam; otherwise leftover
	 * TEMP recordings resume from the first such file; otherwise the state's own position is used.
	 * In the first two cases the leftover TEMP files are archived.
	 */
	public String getResumeInterviewId(String login_id, String booklet_name, String apply_id, String year, String kaiji){

		try{
			SPKExamTestState ts = loadOrCreateTestState(login_id, booklet_name, apply_id, year, kaiji);
			if (ts == null) {
				cExam.writeLog("Failed to get resume interview id: %s %s", login_id, booklet_name);
				return null;
			}
			// Sorted TEMP mp3 files in testResults/spkexam whose names contain _login_id_; the
			// sort makes the first element the lexicographically smallest path.
			Set<File> resumePositionFileSet = getTempRecordingFiles(login_id);
			String resumePosition = "";
			// The flags are reread from configuration here and shadow the fields read at
			// construction.
			String infoLevel_LowBenchMark_Flag =  cExam.getConfig("infoLevel_LowBenchMark_Flag");
			String infoLevel_HighBenchMark_Flag =  cExam.getConfig("infoLevel_HighBenchMark_Flag");
			// Resetting both timers makes the first level poll after resuming arm fresh deadlines.
			addDateCheckFlag = 0;
			addDateCheckFlagforHigh = 0;
			cExam.writeLog("Is audio error occure: "+ts.is_audio_error_occure+ " infoLevel_LowBenchMark_Flag: "+infoLevel_LowBenchMark_Flag);
			cExam.writeLog("Is audio error occure: "+ts.is_audio_error_occure+ " infoLevel_HighBenchMark_Flag: "+infoLevel_HighBenchMark_Flag);
			cExam.writeLog("ended_at: "+ts.ended_at+ " question for which error occures is: "+ts.question_on_error_occure);
			// Requires the audio error flag, at least one benchmark flag equal to "1", an ended_at
			// value and an error question.
			if(ts.is_audio_error_occure == true && (infoLevel_LowBenchMark_Flag.equals("1") || infoLevel_HighBenchMark_Flag.equals("1") ) && ts.ended_at!=null && ts.question_on_error_occure!=null){
				cExam.writeLog("TempRecording Present of Current User. According to that we are resuming Qestion State");
				resumePosition = ts.getResumePositionAfterInfoLevelCheckError(cExam,ts.question_on_error_occure);
				// Clearing the error question, both notification flags and ended_at reopens the
				// exam, so validateLoginOfKind sends the completion notice again later.
				ts.question_on_error_occure = null;
				ts.exam_completion_api_notification = false;
				ts.data_trans_api_notification = false;
				check_info_level_issue = false;
				
				ts.ended_at = null;
				cExam.saveTestState(ts);
				
				cExam.writeLog("TempRecording Present of Current User. According to that ResumePosition Is :"+ resumePosition);
				cExam.writeLog("Started to Moving OLD Temp Recording Files To AppLog");
				String appDir = CommonConstant.APPLICATION_DIRECTORY;
				String ansDirTempAnsDir = "/cbt/applog/tmprecording/";
				String destFolderTempAnsDir = appDir+ansDirTempAnsDir;
				File destFolderPath = new File(destFolderTempAnsDir);
				if(!destFolderPath.exists()){
					destFolderPath.mkdirs();
				}
				// Each TEMP file moves to applog/tmprecording with TEMP removed, and the joined
				// recording it belongs to is deleted. Example: x_E1_7_99TEMP.mp3 moves as
				// x_E1_7_99.mp3; its last underscore piece 99.mp3 is replaced by .mp3, so
				// x_E1_7.mp3 in the results folder is deleted if present.
				for(File fileToMove : resumePositionFileSet){
					fileToMove.renameTo(new File(destFolderTempAnsDir+"/"+ fileToMove.getName().replaceAll("TEMP","")));
					cExam.writeLog("File"+fileToMove.getName()+ " Moved to AppLog.");
					String[] mainFileNameTempArray = fileToMove.getName().replaceAll("TEMP","").split("_");
					// fileToMove still names the old location after renameTo, so getParent points
					// at the results folder where the joined file lives.
					String mainFileNameTemp = fileToMove.getParent()+"/"+fileToMove.getName().replaceAll("TEMP","").replaceAll("_"+mainFileNameTempArray[mainFileNameTempArray.length-1], ".mp3");
					cExam.writeLog("Checking " +mainFileNameTemp +" File Exists.");
					if(new File(mainFileNameTemp).exists()){
						cExam.writeLog("File: "+ mainFileNameTemp +" Exists And Its Temp File Also Present so we deleting  "+mainFileNameTemp+" recording file.");
						new File(mainFileNameTemp).delete();
						cExam.writeLog("Deleted File: "+ mainFileNameTemp +". Its TEMP File copied to AppLog");
						
					}
					cExam.writeLog("End Checking "+ mainFileNameTemp +" .");
				}
				cExam.writeLog("Completed to Moving OLD Temp Recording Files To AppLog");
			}
			else if(!resumePositionFileSet.isEmpty()){
				cExam.writeLog("TempRecording Present of Current User. According to that we are resuming Qestion State");
				resumePosition = ts.getResumePosition(cExam,((File)resumePositionFileSet.toArray()[0]).getName());
				if(ts.question_on_error_occure != null && !ts.question_on_error_occure.isEmpty()) {
					writeLog("Reset ts.question_on_error_occure");
					ts.question_on_error_occure = null;
					check_info_level_issue = false;
					cExam.saveTestState(ts);
				}
				
				cExam.writeLog("TempRecording Present of Current User. According to that ResumePosition Is :"+ resumePosition);
				cExam.writeLog("Started to Moving OLD Temp Recording Files To AppLog");
				String appDir = CommonConstant.APPLICATION_DIRECTORY;
				String ansDirTempAnsDir = "/cbt/applog/tmprecording/";
				String destFolderTempAnsDir = appDir+ansDirTempAnsDir;
				File destFolderPath = new File(destFolderTempAnsDir);
				if(!destFolderPath.exists()){
					destFolderPath.mkdirs();
				}
				for(File fileToMove : resumePositionFileSet){
					fileToMove.renameTo(new File(destFolderTempAnsDir+"/"+ fileToMove.getName().replaceAll("TEMP","")));
					cExam.writeLog("File"+fileToMove.getName()+ " Moved to AppLog.");
					String[] mainFileNameTempArray = fileToMove.getName().replaceAll("TEMP","").split("_");
					String mainFileNameTemp = fileToMove.getParent()+"/"+fileToMove.getName().replaceAll("TEMP","").replaceAll("_"+mainFileNameTempArray[mainFileNameTempArray.length-1], ".mp3");
					cExam.writeLog("Checking " +mainFileNameTemp +" File Exists.");
					if(new File(mainFileNameTemp).exists()){
						cExam.writeLog("File: "+ mainFileNameTemp +" Exists And Its Temp File Also Present so we deleting "+mainFileNameTemp+" recording file.");
						new File(mainFileNameTemp).delete();
						cExam.writeLog("Deleted File: "+ mainFileNameTemp +". Its TEMP File copied to AppLog");
						
					}
					cExam.writeLog("End Checking "+ mainFileNameTemp +" .");
				}
				cExam.writeLog("Completed to Moving OLD Temp Recording Files To AppLog");
			}else{
				// No TEMP files exist, so the state alone supplies the position.
				resumePosition = ts.getResumePosition(cExam);
				writeLog("In the resumePositionFileSet");
				if(ts.question_on_error_occure != null && !ts.question_on_error_occure.isEmpty()) {
					writeLog("Reset ts.question_on_error_occure");
					ts.question_on_error_occure = null;
					check_info_level_issue = false;
					cExam.saveTestState(ts);
				}
			}
			// The state's temp-file data is normalized and saved before the position is returned.
			normalizeTempFiles(login_id); 
			return resumePosition;
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}

	public String[] getExamStatus(String loginId, String bookletName){
		cExam.writeLog("getExamStatus() start."+loginId);
		String[] resumeQuestionIdAndStatusCode = cExam.getExamStatus(loginId,bookletName);
		cExam.writeLog("getExamStatus() End."+resumeQuestionIdAndStatusCode);
		return resumeQuestionIdAndStatusCode;
	}
	/**
	 * Writes the static ExamStatusManage.statusCode, so the value is shared by all code reading
	 * that class.
	 */
	public void setStatusCode(String statusCode) {
		cExam.writeLog("setStatusCode  statusCode: "+ statusCode);
		ExamStatusManage.statusCode = statusCode;
	}
	public void saveExamStatus(String loginId, String bookletName, String year, String kaiji,
			String interviewElementPart, String statusCode, String infoLevelErrorFlag) {
		cExam.saveExamStatus(loginId, bookletName, year, kaiji,
				interviewElementPart,  statusCode, infoLevelErrorFlag);
	}
		
	
	/**
	 * Marks interview_id answered in the loaded or newly created state and saves it; nothing is
	 * saved when no state is available.
	 */
	public void setAnsweredInterviewId(String login_id, String booklet_name, String interview_id, String apply_id, 
										String year, String kaiji) {
		cExam.writeLog("IN setAnsweredInterviewId login_id"+ login_id + " booklet_name" + booklet_name+" interview_id"+interview_id);
		try	{
			SPKExamTestState ts = loadOrCreateTestState(login_id, booklet_name, apply_id, year, kaiji);
			if (ts == null) {
				cExam.writeLog("Failed to set resume interview id: %s %s", login_id, booklet_name);
				return;
			}
			ts.answered(interview_id, cExam);
			cExam.saveTestState(ts);
			
		}catch(Throwable e){
			logExceptionJS(e);
		}
	}
	
	/**
	 * Stores the current JST time as ended_at only when none is set, so the first call fixes the
	 * end time and later calls leave it unchanged.
	 */
	public void saveExamEndDate(String login_id, String booklet_name, String interview_id, String apply_id, 
			String year, String kaiji) {
		cExam.writeLog("Start to update end exam datetime to UserState File");
		try	{
			SPKExamTestState ts = loadOrCreateTestState(login_id, booklet_name, apply_id, year, kaiji);
			if (ts == null) {
				cExam.writeLog("Failed to set resume interview id: %s %s", login_id, booklet_name);
				return;
			}
			String endedAt = getExamEndDate();

			if(ts.ended_at == null){
				ts.ended_at = endedAt;
				cExam.saveTestState(ts);
			}
		}catch(Throwable e){
			logExceptionJS(e);
		}
		cExam.writeLog("Completed to update end exam datetime to UserState File");
	}

	/**
	 * Reads the persisted press_alt_ctrl_c flag, unlike setCtrlAltCFlag which sets only the
	 * in-memory altCtrlCFlag; a failed load gives false.
	 */
	public boolean getCtrlAltCFlag(String login_id) {
		boolean ctrlAltCFlag = false; 
		try {
			writeLog("ctrlAltCFlag() "+login_id);
			SPKExamTestState ts = cExam.loadTestState(login_id);
			if (ts == null) {
				writeLog("Failed to get exam Id of info level from state file : " + login_id);
			}
			if (ts.press_alt_ctrl_c == true) {
				ctrlAltCFlag= true;
			}

		} catch (Throwable e) {
			writeLog("loadTestState: TestState file not found" );
			return ctrlAltCFlag;
		}
		writeLog("getCtrlAltCFlag  :" + ctrlAltCFlag);
		return ctrlAltCFlag;
	}
	/**
	 * Sets the in-memory flag the merge thread reads when it picks a status code; the merge thread
	 * clears it after saving a status.
	 */
	public void setCtrlAltCFlag(boolean pressCFlag){
		cExam.writeLog("Start to update setCtrlAltCFlag - " + pressCFlag);
		altCtrlCFlag = pressCFlag;
		cExam.writeLog("Completed to update setCtrlAltCFlag.");
	}
	public  boolean altCtrlCFlag = false;
	/**
	 * Sets the in-memory flag that, together with altCtrlCFlag, picks the status code after a
	 * merge; the merge thread clears it afterwards.
	 */
	public void setInfoLevelErrorFlag(boolean infoLevelFlag){
		cExam.writeLog("Start to update setCtrlAltCFlag - " + infoLevelFlag);
		infoLevelErrorFlag = infoLevelFlag;
		cExam.writeLog("Completed to update setCtrlAltCFlag.");
	}
	/**
	 * Most recently started merge thread; sendStatusInfoErrorButContinue checks whether it is
	 * still alive.
	 */
	public Thread infoLevelErrorMergeThread; 
	public  boolean infoLevelErrorFlag = false;
	/**
	 * Records an audio error only while check_info_level_issue is set: the state gets the error
	 * flag, the next question (interview_id plus one, so "3" stores "4") and resumeId. A question
	 * already recorded for an existing error is kept.
	 */
	public void addQuestionInterviewIdInStateFile(String login_id, String booklet_name, String interview_id, String apply_id, 
			String year, String kaiji, String resumeId) {
		cExam.writeLog("Start to update state to UserState File if infoLevelCheckFlag is On: "+ check_info_level_issue);
		try	{
			if(check_info_level_issue) {
				SPKExamTestState ts  = loadOrCreateTestState(login_id, booklet_name, apply_id, year, kaiji);
					if (ts == null) {
						cExam.writeLog("Failed to set resume interview id: %s %s", login_id, booklet_name);
						return;
					}
					// interview_id must be a decimal integer; otherwise the parse throws and the
					// error is reported to the page.
					int interview_temp = Integer.parseInt(interview_id) + 1;
						cExam.writeLog("Completed to update state to UserState File if infoLevelCheckFlag is On" + interview_id);
					if(ts.is_audio_error_occure == false || ts.question_on_error_occure == null) {
						ts.is_audio_error_occure = true;
						ts.question_on_error_occure = interview_temp+"";
						ts.resume_element_id = resumeId;
						cExam.saveTestState(ts);
					}
			}
				
		}catch(Throwable e){
			logExceptionJS(e);
		}
		cExam.writeLog("Completed to update state to UserState File if infoLevelCheckFlag is On");
	}
	
	/**
	 * Returns the part_name of the detail entry whose interview_id equals the recorded error
	 * question, or null when no error is recorded; with duplicate ids the last match wins.
	 */
	public String isAudioError(String examID) {
		String question = null;
		try {
			writeLog("If isAudioError() occure then get errorQuestion from state file START"+examID);
			SPKExamTestState ts = cExam.loadTestState(examID);
			if (ts == null) {
				writeLog("Failed to get is_audio_error_occure flag of info level from state file : " + examID);
			}
			if (ts.is_audio_error_occure == true) {
				if (ts.question_on_error_occure != null && !ts.question_on_error_occure.isEmpty()) {
					for(HashMap<String,String> interview : ts.detail){
						String interview_id = interview.get("interview_id");
						if (interview_id.equals(ts.question_on_error_occure)) {
							question = interview.get("part_name");
						}
					}
				}
			}

		} catch (Throwable e) {
			writeLog(" isAudioErrorFlag()  value get from state file exception :" + e);
			logException(e);
		}
		writeLog("If isAudioError() occure then get errorQuestion from state file END is :" + question);
		return question;
	}
	
	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss in the JST zone; returns null if formatting
	 * throws.
	 */
	public String getExamEndDate() {
		cExam.writeLog("Start to get end exam utc DateTime");
		String endedAt = "";
		try{
			SimpleDateFormat createdAtsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			createdAtsdf.setTimeZone(TimeZone.getTimeZone("JST"));				
			endedAt = createdAtsdf.format(new Date());
			cExam.writeLog("Completed to get end exam utc DateTime");
		}catch(Throwable e){
			cExam.writeLog("Exception to get end exam utc DateTime" +e);
			endedAt = null;
		}
		return endedAt;
	}
	
	
	
	/**
	 * Test-set, script, breadcrumb and tutorial JSON come from the host by booklet name; errors
	 * reach the page and give null.
	 */
	public String readTestSetJson(String booklet_name){
		try{
			return cExam.readTestSetJson(booklet_name);
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public String readTestSetScriptJson(String booklet_name){
		try{
			return cExam.readTestSetScriptJson(booklet_name);
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public String readTestSetBreadcrumbsJson(String booklet_name){
		try{
			return cExam.readTestSetBreadcrumbsJson(booklet_name);
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public String readTutorialsJson(){
		try{
			cExam.writeLog(">>>>>>>>>>>>>>> readTutorialsJson() ");
			return cExam.readTutorialsJson();
		}catch(Throwable e){
			logExceptionJS(e);
			return null;
		}
	}
	public void setStateJson(String stateJson){
		this.SRStateJson = stateJson;
	}
	public String getStateJson(){
		return this.SRStateJson;
	}
	public void delTempFile(){
		try{
			cExam.delTempFile();
		}catch(Throwable e){
			logExceptionJS(e);
		}
	}
	/**
	 * Folder where the host places decrypted item files.
	 */
	public String getDecryptedFileDir(){
		return cExam.tmpFDir;
	}
	/**
	 * Decrypts by copying baseDataDir plus path through the host; an empty result from
	 * copyItemFile is reported to the page as a decryption failure naming the path.
	 */
	public void decryptDataFile(String path){
		try{
			cExam.writeLog("decrypt file: %s", path);
			String ret = cExam.copyItemFile(cExam.baseDataDir + path);
			if(ret.equals("")){
				throwJSError(String.format("ファイルの復号化に失敗しました [%s]", path));
			}
		}catch(Throwable e){
			logExceptionJS(e);
		}
	}

	/**
	 * Maps an amplitude to a meter step, the index of the first recLevels entry above its absolute
	 * value. Example: 1000 is not below 519 but is below 1036, so step 5; 32767 and above match no
	 * entry and give 0.
	 */
	protected int convRecLevel(int samp){
		int v = samp >= 0 ? samp : -samp;
		writeLog(">>>>>>>>>>>>>>>>>>>>>>> v: "+ v);
		for(int i = 0; i < this.recLevels.length; i++){
			writeLog(">>>>>>>>>>>>>>>>>>>>>>> this.recLevels[i]: "+ this.recLevels[i]+ " i: "+i);
			if(v < this.recLevels[i]){
				writeLog(">>>>>>>>>>>>>>>>>>>>>>> i: "+ i);
				return i;
			}
		}
		return 0;
	}
	/**
	 * Checks whether the system can supply a capture line in the recording format; getLine obtains
	 * the line without opening it. An unsupported format or no device gives false, and any other
	 * error is also reported to the page.
	 */
	public boolean checkMicAvalable(){
		boolean ret = false;
		try{
			AudioFormat linear = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, linear);
			TargetDataLine target = (TargetDataLine) AudioSystem.getLine(info);
			ret = true;
		}catch(LineUnavailableException e){
			ret = false;
		}catch(IllegalArgumentException e){
			ret = false;
		}catch(Throwable e){
			logExceptionJS(e);
			ret = false;
		}
		cExam.writeLog("checkMicAvalable: %s", ret);
		return ret;
	}
	
	/**
	 * Stops both audio tasks, then pauses one second; returns false only when the pause is
	 * interrupted.
	 */
	public boolean deleyForTimerStop(){
		try {
			stopMicCheck();
			stopRecordSound(0);
			cExam.writeLog("Waiting for one second");
			TimeUnit.SECONDS.sleep(1);
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Same check as checkMicAvalable, but every error just yields false with no page error.
	 */
	public boolean checkMicAvalableExamPage(){
		boolean ret = false;
		try{
			AudioFormat linear = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, linear);
			TargetDataLine target = (TargetDataLine) AudioSystem.getLine(info);
			ret = true;
		}catch(LineUnavailableException e){
			ret = false;
		}catch(IllegalArgumentException e){
			ret = false;
		}catch(Throwable e){
			ret = false;
		}
		cExam.writeLog("checkMicAvalable: %s", ret);
		return ret;
	}
	
	

	/**
	 * Restarts the live input-level meter: a previous check is cancelled and awaited up to three
	 * seconds, then a new task is queued on the executor. The page polls getMicCheckLevel for the
	 * value.
	 */
	public void startMicCheck(){
		if(taskMicCheck != null){
			taskMicCheck.cancel();
				try {
					cExam.writeLog("startMicCheck get check");
					if(taskMicCheckFuture != null){
						cExam.writeLog("startMicCheck get start");
						// Waiting for the old task lets it stop and close its line before the new
						// task opens one; a timeout or other error is only logged.
						taskMicCheckFuture.get(3, TimeUnit.SECONDS);
						taskMicCheckFuture = null;
						cExam.writeLog("startMicCheck get end");
					}
				} catch (Exception e) {
					cExam.writeLog("startMicCheck cancel Future get Exception [" + e.getMessage() + "]");
				}
			taskMicCheck = null;
		}

		taskMicCheck = new Task<Integer>(){
			// Sum of squared samples and sample count of one read chunk.
			class PastSample{
				public long v;
				public int n;
				PastSample(long _v, int _n){
					v = _v;
					n = _n;
				}
			}
			@Override protected Integer call() throws Exception {
				cExam.writeLog("start mic check");
				AudioFormat linear = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
				DataLine.Info info = new DataLine.Info(TargetDataLine.class, linear);
				TargetDataLine target = (TargetDataLine) AudioSystem.getLine(info);
				cExam.writeLog(linear.toString());
				cExam.writeLog(info.toString());
				// Tries to open the line up to three times, two seconds apart; the third failure
				// is rethrown and reaches setOnFailed.
				for (int i = 0; i <= 2; i++) {
					try {
						cExam.writeLog("startMicCheck open start [" + i + "]");
						target.open(linear);
						cExam.writeLog("startMicCheck open success [" + i + "]");
						break;
					} catch (Exception e) {
						cExam.writeLog("stop mic check [" + i + "] Exception: " + e.getMessage());
						if (i == 2) {
							throw e;
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e2) {
							Thread.currentThread().interrupt();
						}
					}
				}
				target.start();
				AudioInputStream stream = new AudioInputStream(target);
				Deque<PastSample> pastSamples = new ArrayDeque<PastSample>(10);
				// Each pass reads a fifth of the line's buffer, so the level updates several times
				// per buffer length.
				int buf_size = target.getBufferSize() / 5;
				cExam.writeLog("TargetDataLine buffer: %d bytes", target.getBufferSize());
				cExam.writeLog("allocate record buffer: %d bytes", buf_size);
				ByteBuffer buf = ByteBuffer.allocate(buf_size);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				updateValue(0);
				while(!isCancelled()){
					int readBytes = stream.read(buf.array(), 0, buf_size);
					// Fewer than two bytes is not one whole sample, so the pass is skipped.
					if(readBytes < 2) continue;
					long v = 0;
					// Sums the squares of each little-endian 16-bit sample; long keeps squares up
					// to 32768 squared from overflowing.
					for(int i = 0; i < readBytes; i += 2){
						long d = Math.abs((long) buf.getShort(i));
						v += d * d;
					}
					// Keeps only the newest levelMeterNumPast chunks and publishes sqrt(sum of
					// squares / sample count) over them. Example: chunks (4,000,000, 1000) and (0,
					// 1000) give 4,000,000 / 2000 = 2000, whose square root truncates to 44.
					if(pastSamples.size() >= levelMeterNumPast) pastSamples.removeLast();
					pastSamples.addFirst(new PastSample(v, readBytes / 2));
					Optional<PastSample> res = pastSamples.stream()
						.reduce((acc, val) -> { return new PastSample(acc.v + val.v, acc.n + val.n); } );
					res.ifPresent(p -> updateValue((int) Math.sqrt(p.v / p.n) ));
				}
				// Reached only after cancellation; the line is stopped and closed on the worker
				// thread.
				target.stop();
				target.close();
				cExam.writeLog("stop mic check");
				return 0;
			}
		};
		// An exception from call, such as the third open failure, is logged and sent to the page.
		taskMicCheck.setOnFailed(evt -> {
			if(taskMicCheck.getException() != null) logExceptionJS(taskMicCheck.getException());
		});
		// The cast is needed because submit returns Future<?>, while Task is itself a FutureTask.
		taskMicCheckFuture = (Future<Integer>) executor.submit(taskMicCheck);
	}
	/**
	 * Cancels the meter task and waits up to three seconds for it to release the line; does
	 * nothing when no check is running.
	 */
	public void stopMicCheck(){
		if(taskMicCheck != null){
			taskMicCheck.cancel();
				try {
					cExam.writeLog("stopMicCheck get check");
					if(taskMicCheckFuture != null){
						cExam.writeLog("stopMicCheck get start");
						taskMicCheckFuture.get(3, TimeUnit.SECONDS);
						taskMicCheckFuture = null;
						cExam.writeLog("stopMicCheck get end");
					}
				} catch (Exception e) {
					cExam.writeLog("stopMicCheck cancel Future get Exception [" + e.getMessage() + "]");
				}
			taskMicCheck = null;
		}
	}
	

	/**
	 * Scales the latest meter value by 10^((rec_volume - 100) / 100) before mapping it to a step:
	 * volume 100 gives 1, 50 about 0.316 and 0 gives 0.1. Example: level 1000 at volume 100 yields
	 * step 5. Returns 0 before the first value exists.
	 */
	public int getMicCheckLevel(int rec_volume){
		if(taskMicCheck == null) return 0;
		Integer lv = taskMicCheck.getValue();
		if(lv == null) return 0;
		double d = Math.pow(10.0, (100.0 - rec_volume) / -5.0 / 20.0);
		return convRecLevel((int)(lv * d));
	}

	//Start SR Checking
 
	public int getMicCheckOKLevel(){
		// An empty MicCheckOKLevel setting means 0; any other value must parse as an integer.
		int micChkOkLvl = 0 ;
		if(!cExam.getConfig("MicCheckOKLevel").equals("") ) {
			micChkOkLvl = Integer.parseInt(cExam.getConfig("MicCheckOKLevel"));
		}
		return micChkOkLvl;
	}
	
	/**
	 * The three recording threshold settings must be integers, as no default is applied.
	 */
	public int getRecordingThresholdMax(){
		return Integer.parseInt(cExam.getConfig("max_recording_threshold"));
	}
	
	public int getRecordingThresholdMin(){
		return Integer.parseInt(cExam.getConfig("min_recording_threshold"));
	}

	public int getRecordingThresholdCheckingDuration(){
		return Integer.parseInt(cExam.getConfig("recording_threshold_checking_duration"));
	}
	/**
	 * A missing micMuteCheck setting enables the check; otherwise only "1" enables it.
	 */
	public boolean getMicMuteCheckFlag() {
		String micMuteCheckFlag = cExam.getConfig("micMuteCheck");
		return ((micMuteCheckFlag != null) ? micMuteCheckFlag.equals("1") : true );
	}

	/**
	 * Pairs the capture buffer with the latest RMS level; every update of one recording refers to
	 * the same buffer instance.
	 */
	protected class RecordSoundInfo{
		public ByteBuffer buf;
		public int level;
		public RecordSoundInfo(ByteBuffer buf, int lv){
			this.buf = buf;
			this.level = lv;
		}
	}

	/**
	 * Starts a capture of up to sec seconds into one buffer sized for that duration, after
	 * cancelling and awaiting any earlier recording. Progress and level are published while
	 * reading, and stopRecordSound finalizes the audio.
	 */
	public void startRecordSound(int sec){
		if(taskRecording != null){
			cExam.writeLog("startRecordSound cancel start");
			taskRecording.cancel();
				try {
					cExam.writeLog("startRecordSound get check");
					if(taskRecordingFuture != null){
						cExam.writeLog("startRecordSound get start");
						taskRecordingFuture.get(3, TimeUnit.SECONDS);
						taskRecordingFuture = null;
						cExam.writeLog("startRecordSound get end");
					}
				} catch (Exception e) {
					cExam.writeLog("startRecordSound cancel Future get Exception [" + e.getMessage() + "]");
				}
			cExam.writeLog("startRecordSound cancel done");
			taskRecording = null;
		}

		taskRecording = new Task<RecordSoundInfo>(){
			class PastSample{
				public long v;
				public int n;
				PastSample(long _v, int _n){
					v = _v;
					n = _n;
				}
			}
			@Override protected RecordSoundInfo call() throws Exception {
				cExam.writeLog("start recording: %d sec", sec);
				// Resetting both timers makes the first level poll of this recording arm new
				// deadlines.
				addDateCheckFlag = 0;
				addDateCheckFlagforHigh=0;
				AudioFormat linear = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
				DataLine.Info info = new DataLine.Info(TargetDataLine.class, linear);
				TargetDataLine target = (TargetDataLine) AudioSystem.getLine(info);
				cExam.writeLog(linear.toString());
				cExam.writeLog(info.toString());
				for (int i = 0; i <= 2; i++) {
					try {
						cExam.writeLog("startRecordSound open start [" + i + "]");
						target.open(linear);
						cExam.writeLog("startRecordSound open success [" + i + "]");
						break;
					} catch (Exception e) {
						cExam.writeLog("stop mic check [" + i + "] Exception: " + e.getMessage());
						if (i == 2) {
							throw e;
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e2) {
							Thread.currentThread().interrupt();
						}
					}
				}
				target.start();
				AudioInputStream stream = new AudioInputStream(target);
				int buf_size = target.getBufferSize() / 5;
				cExam.writeLog("TargetDataLine buffer: %d bytes", target.getBufferSize());
				cExam.writeLog("allocate record buffer: %d bytes", buf_size);
				
				Deque<PastSample> pastSamples = new ArrayDeque<PastSample>(10);
				// Capacity is sampleRate times 2 bytes times sec: sec 10 gives 882,000 bytes, and
				// the whole recording lives in this array.
				ByteBuffer buf = ByteBuffer.allocate((int)(sampleRate * (sampleSizeInBits / 8) * sec));
				buf.order(ByteOrder.LITTLE_ENDIAN);
				int pos = 0;

				updateProgress(pos, buf.capacity());
				updateValue(new RecordSoundInfo(buf, 0));
				while(!isCancelled()){
					// Each read asks for at most buf_size bytes and never past the end; once the
					// buffer is full the requested length is 0 and the non-positive result ends
					// the loop.
					int len = buf.capacity() - pos;
					int readBytes = stream.read(buf.array(), pos, len > buf_size ? buf_size : len);
					if(readBytes <= 0) break;
					long v = 0;
					for(int i = 0; i < readBytes; i += 2){
						long d = Math.abs((long) buf.getShort(pos + i));
						v += d * d;
					}
					pos += readBytes;
					// The position tracks the bytes captured so far and later serves as the saved
					// length.
					buf.position(pos);

					if(pastSamples.size() >= levelMeterNumPast) pastSamples.removeLast();
					pastSamples.addFirst(new PastSample(v, readBytes / 2));
					Optional<PastSample> res = pastSamples.stream()
						.reduce((acc, val) -> { return new PastSample(acc.v + val.v, acc.n + val.n); } );
					// Every published info points at the same buffer, so stopRecordSound can read
					// it even after cancellation.
					res.ifPresent(p -> updateValue(new RecordSoundInfo(buf, (int) Math.sqrt(p.v / p.n))));
					updateProgress(pos, buf.capacity());
				}
				target.stop();
				target.close();
				cExam.writeLog("stop recording");
				// stopRecordSound does not use this return value; it reads the last published
				// value instead.
				return new RecordSoundInfo(buf, 0);
			}
		};
		taskRecording.setOnFailed(evt -> {
			if(taskRecording.getException() != null) logExceptionJS(taskRecording.getException());
		});
		taskRecordingFuture = (Future<RecordSoundInfo>) executor.submit(taskRecording);
	}
	/**
	 * Cancels the recording, waits up to three seconds, then scales every sample in place by
	 * 10^((rec_volume - 100) / 100) and keeps the buffer as recordedSound for saveRecordedSound.
	 * If nothing was published, recordedSound stays null.
	 */
	public void stopRecordSound(int rec_volume){
		cExam.writeLog("stopRecordSound: rec_volume=%d", rec_volume);
		addDateCheckFlag = 0;
		addDateCheckFlagforHigh=0;
		try {
		if(taskRecording != null){
			taskRecording.cancel();
				try {
					cExam.writeLog("stopRecordSound get check");
					if(taskRecordingFuture != null){
						cExam.writeLog("stopRecordSound get start");
						taskRecordingFuture.get(3, TimeUnit.SECONDS);
						taskRecordingFuture = null;
						cExam.writeLog("stopRecordSound get end");
					}
				} catch (Exception e) {
					cExam.writeLog("stopRecordSound cancel Future get Exception [" + e.getMessage() + "]");
				}
			// The last published value holds the buffer with everything captured up to
			// cancellation.
			RecordSoundInfo rdi = taskRecording.getValue();
			taskRecording = null;
			// Cleared first, so a stop without data leaves no older audio to save.
			recordedSound = null;
			if(rdi == null || rdi.buf == null) return;
			ByteBuffer buf = rdi.buf;
			int length = buf.capacity();

			double d = Math.pow(10.0, (100.0 - rec_volume) / -5.0 / 20.0);
			// Scales the whole capacity, including bytes past the captured position, which stay
			// zero when unfilled.
			for(int i = 0; i < length; i += 2){
				buf.putShort( i, (short)(buf.getShort(i) * d) );
			}
			recordedSound = buf;
		}
		}catch(Throwable e){
			logExceptionJS(e);
		}
	}
	
	/**
	 * True only while the recording task is in the RUNNING state.
	 */
	public boolean isRecording(){
		if(taskRecording != null){
			return taskRecording.isRunning();
		}
		return false;
	}

	/**
	 * Fraction of the buffer filled, from 0 to 1; Task reports -1 before any progress, which is
	 * mapped to 0.
	 */
	public double getRecordingProgress(){
		if(taskRecording == null) return 0;
		double p = taskRecording.getProgress();
		if(p > 0) return p;
		else return 0;
	}

	/**
	 * Returns the scaled meter step and also drives the benchmark timers from the raw level. When
	 * the level stays below infoLevel_LowBenchMark for infoLevel_LowBenchMark_Time ms after the
	 * last in-range poll, the issue is logged and, if its flag is "1", check_info_level_issue is
	 * set; the high side mirrors this above infoLevel_HighBenchMark.
	 */
	public int getRecordLevel(int rec_volume){
		if(taskRecording == null) return 0;
		RecordSoundInfo info = taskRecording.getValue();
		if(info == null) return 0;
		double d = Math.pow(10.0, (100.0 - rec_volume) / -5.0 / 20.0);
		writeLog(">>>>>>>>>>>>>>>>>>>>>>> rec_volume: "+rec_volume+ " d: "+d + " info.level: "+info.level);
		if(info.level < infoLevel_LowBenchMark) {
			// A quiet poll arms a deadline when none is armed or on the environment page, and
			// otherwise compares with the armed one. Example: time 5000 and an in-range poll at
			// t=0 set deadline 5000; a quiet poll at t=3000 does nothing, and one at t=5200 raises
			// the issue and disarms.
			if(addDateCheckFlag != 1 || check_env_recording_page) {
				addDateCheckFlag = 1;
	   			addDate = new Date();
	   			updatedTimeInMilliseond = addDate.getTime() + infoLevel_LowBenchMark_Time;
			}
			else {
				long currentDatetimeMilli = new Date().getTime();
				// Reached when now is at or past the deadline; disarming makes the next quiet poll
				// start a new period.
				if(updatedTimeInMilliseond == currentDatetimeMilli || currentDatetimeMilli > updatedTimeInMilliseond) {
					writeLog("Audio Info level Bench Mark issue occured."+"infoLevel_LowBenchMark_Flag: "+ infoLevel_LowBenchMark_Flag);
					addDateCheckFlag = 0;
					if (infoLevel_LowBenchMark_Flag.equals("1")) {
						check_info_level_issue = true;
					}
				}
			}
			
		}
		else {
			// An in-range level re-arms the deadline from now, so only an unbroken quiet run
			// counts.
			addDateCheckFlag = 1;
   			addDate = new Date();
   			updatedTimeInMilliseond = addDate.getTime() + infoLevel_LowBenchMark_Time;
		}
		
		
		// The same timer logic for levels above the high benchmark, with its own flag and
		// deadline.
		if(info.level > infoLevel_HighBenchMark) {
			if(addDateCheckFlagforHigh != 1 || check_env_recording_page) {
				addDateCheckFlagforHigh = 1;
				addDate = new Date();
				updatedTimeInMilliseondforHigh = addDate.getTime() + infoLevel_HighBenchMark_Time;
			}
			else {
				long currentDatetimeMilli = new Date().getTime();
				if(updatedTimeInMilliseondforHigh == currentDatetimeMilli || currentDatetimeMilli > updatedTimeInMilliseondforHigh) {
					writeLog("Audio Info level Bench Mark issue occured."+"infoLevel_HighBenchMark_Flag: "+ infoLevel_HighBenchMark_Flag);
					addDateCheckFlagforHigh = 0;
					if (infoLevel_HighBenchMark_Flag.equals("1")) {
						check_info_level_issue = true;
					}
				}
			}
			
		}
		else {
			addDateCheckFlagforHigh = 1;
			addDate = new Date();
			updatedTimeInMilliseondforHigh = addDate.getTime() + infoLevel_HighBenchMark_Time;
		}
		
		return convRecLevel((int)(info.level * d));
	}
	
	/**
	 * Turns the re-arming mode of getRecordLevel on or off.
	 */
	public void setEvnRecordCheckPage(boolean envPage) {
		this.check_env_recording_page = envPage;
	}
	/**
	 * True only while a recording runs and the volume-scaled level truncates to 0. Example: level
	 * 3 at volume 0 gives 3 times 0.1 = 0.3, cast to 0, so the mic counts as muted.
	 */
	public boolean isMicMute(int rec_volume){
		if(taskRecording == null) return false;
		RecordSoundInfo info = taskRecording.getValue();
		if(info == null) return false;
		double d = Math.pow(10.0, (100.0 - rec_volume) / -5.0 / 20.0);
		writeLog(">>>>>>>>>>>>>>>>>>>>>>> rec_volume: "+rec_volume+ " d: "+d + " info.level: "+info.level);
		int v = Math.abs(((int)(info.level * d)));
		writeLog(">>>>>>>>>>>>>>>>>>>>>>>isMicMute>>>  v: "+ v );
		if ( v == 0 && isRecording())
			return true;
		return false;
	}
	/**
	 * Runs a bundled mute checker that matches the OS bitness and treats exit code 1 as muted; any
	 * other code, an interrupt or a launch error gives false.
	 */
	public boolean isMicMuteCheckUsingExe() {
		
		try{
			writeLog(">>>>>>>>>>>>>>>>>>>>>>> isMicMuteCheckUsingExe() start.");
			String arch = System.getenv("PROCESSOR_ARCHITECTURE");
	        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
	        // 64 when the process architecture ends in 64, or when PROCESSOR_ARCHITEW6432 does, as
	        // for a 32-bit process on 64-bit Windows; otherwise 32.
	        String realArch = (arch != null && arch.endsWith("64")) || (wow64Arch != null && wow64Arch.endsWith("64")) ? "64" : "32";
	        writeLog(">>>>>>>>>>>>>>>>>>>>>>> isMicMuteCheckUsingExe() realArch : "+ realArch);
	        String exePath = cExam.appDir + "\\cbt\\public\\micmutecheck\\";
	        
	        writeLog(">>>>>>>>>>>>>>>>>>>>>>> exePath :" + exePath);
	        Process process;
	        
	        if("64".equals(realArch)) {
	        	// The checker runs with its own folder as the working directory.
	        	process = Runtime.getRuntime().exec(exePath+"mic_mute_status_64bit.exe", null, new File(exePath)); 
	        }else {
	        	 process = Runtime.getRuntime().exec(exePath+"mic_mute_status_32bit.exe", null, new File(exePath)); 
	        }
	        try {
			    process.waitFor();
			    writeLog(">>>>>>>>>>>>>>>>>>>>>>> isMicMuteCheckUsingExe() end. : "+ process.exitValue());
			    if(process.exitValue() == 1)
			    	return true;
			    else
			    	return false;
			} catch (InterruptedException e) {
				writeLog(">>>>isMicMute Checking Using Exe is interrupted : "+ e); 
				return false;
			}
		}catch(IOException ioe){
			writeLog(">>>>Exception in isMicMute Checking Using Exe : "+ ioe);
			return false;
		}
	}
	
	/**
	 * Copies the buffer's backing array from offset to the end, ignoring its position and limit;
	 * offset must lie between 0 and the array length.
	 */
	public byte[] getByteBuffer(int offset, ByteBuffer byteBuffer) {
		byte[] tempArray = byteBuffer.array();
		byte dst[] = new byte[tempArray.length-offset];
		for(int i=offset,j=0;i<tempArray.length;i++,j++) {
			dst[j]=tempArray[i];
		}
		return dst;
	}
	
    /**
     * Returns the population standard deviation of the signed byte values, rounded half up, with
     * the mean taken by long division. The array must be non-empty, since a zero length makes that
     * division throw.
     */
    public static int calculateRMSLevel(byte[] audioData)
    {
        long lSum = 0;
        for(int i=0; i < audioData.length; i++)
            lSum = lSum + audioData[i];

        double dAvg = lSum / audioData.length;
        double sumMeanSquare = 0;

        for(int j=0; j < audioData.length; j++)
            sumMeanSquare = sumMeanSquare + Math.pow(audioData[j] - dAvg, 2d);

        double averageMeanSquare = sumMeanSquare / audioData.length;

        return (int)(Math.pow(averageMeanSquare,0.5d) + 0.5);
    }

    /**
     * Collects files in testResults/spkexam ending in TEMP.mp3 whose names contain _examId_,
     * sorted by path. Any exception, including one from a missing folder, is logged and the set
     * gathered so far is returned.
     */
    public SortedSet<File> getTempRecordingFiles (String examId) {
    	SortedSet<File> tempFilesList = new TreeSet<File>(); 
    	try {
    		cExam.writeLog("Started to check TempRecordingFile List For Exam ID " + examId);
    		String appDir = CommonConstant.APPLICATION_DIRECTORY;
			String ansDir = "/cbt/testResults/";
			
			File files[];
			writeLog("Started Moving Temporary Recording Files");
			String folderPathAnsDir = appDir+ansDir+"spkexam"; 
			writeLog("$$folderPathAnsDir:" + folderPathAnsDir);
			files = new File(folderPathAnsDir).listFiles();
			for (File file : files) {
				if (file.isFile()) {
					String tempFileName = file.getName(); 
					cExam.writeLog("tempFileName:" + tempFileName);
					if (tempFileName.endsWith("TEMP.mp3") && tempFileName.contains("_"+examId+"_")) {
						tempFilesList.add(file);
					}
				}
			}
			cExam.writeLog("Completed to check TempRecordingFile List For Exam ID "+examId + ".Count Is"+tempFilesList.size());	
    	}catch(Exception e) {
    		cExam.writeLog("Exception getting TempFile List After Login : "+ e);
    	}
    	return tempFilesList;
	}
	//End SR Checking
	
	public boolean saveRecordedSound(String path){

		// Writes recordedSound as a WAV file at path, creating its parent folders. The frame count
		// is position / 2, so a full 10-second capture at position 882,000 writes 441,000 frames.
		// Returns false when nothing was recorded or on IOException, otherwise whether the file
		// now exists.
		cExam.writeLog("saveRecordedSound: path=%s", path);
		try{
			if(recordedSound == null){
				cExam.writeLog("saveRecordedSound: recordedSound is null");
				return false;
			}
			boolean result;
			File wavFile = new File(path);
			if(wavFile.getParent() != null) (new File(wavFile.getParent())).mkdirs();
			AudioFormat linear = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
			InputStream inStream = new ByteArrayInputStream(recordedSound.array());
			AudioInputStream audInStream = new AudioInputStream(inStream, linear, recordedSound.position() / 2);
			AudioFileFormat.Type type = AudioFileFormat.Type.WAVE;
			AudioSystem.write(audInStream, type, wavFile);

			result = wavFile.isFile();
			cExam.writeLog(result ? 
				"saveRecordedSound file exist: path=%s, size=%d" : "saveRecordedSound file missing or too small: path=%s, size=%d", path, wavFile.length());
			return result;
		}catch(IOException e){
			logException(e);
			return false;
		}
	}
	
	/**
	 * Queues an ffmpeg conversion of wav_path to a timestamped TEMP mp3, where "@@.mp3", or else
	 * "##.mp3", in mp3_path becomes "_<yyyyMMddHHmmss>TEMP.mp3". On success a merge thread handles
	 * "##" names: it waits for earlier merge threads, joins or renames the question's TEMP pieces
	 * into mp3_path without the marker, encrypts and archives them, and saves a status.
	 */
	public void convertMP3(String wav_path, final String mp3_path, String login_id, String curTestSetId,
			String interview_id, String apply_id, String year, String kaiji, String currentInterviewId, String currentElementId){
		cExam.writeLog("convertMP3: wav_path=%s, mp3_path=%s", wav_path, mp3_path);
		cExam.writeLog("convertMP3: currentInterviewId>>>>> "+ currentInterviewId+" currentElementId: "+currentElementId);
		if(taskConvMP3 != null) taskConvMP3 = null;
		// One timestamp is taken here and captured by the task, so the folder created below and
		// the file ffmpeg writes share the same name.
		String sysDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String mp3PathAfterRename = "";
		if(mp3_path.contains("@@.mp3")) {
			mp3PathAfterRename = mp3_path.replaceAll("@@.mp3", "_"+sysDate+"TEMP.mp3");
		}else {
			mp3PathAfterRename = mp3_path.replaceAll("##.mp3", "_"+sysDate+"TEMP.mp3");
		}
		File f = new File(mp3PathAfterRename);
		if(f.getParent() != null) (new File(f.getParent())).mkdirs();
		// Converts to 44100 Hz mono mp3 at 160k. Output is read to the end before waiting, so
		// ffmpeg cannot stall on a full pipe, and any failure becomes exit value -1 with the
		// message.
		taskConvMP3 = new Task<ConvMP3CmdInfo>(){
			@Override protected ConvMP3CmdInfo call() throws Exception {
				try{
					String mp3_path_rename = "";
					if(mp3_path.contains("@@.mp3")) {
						mp3_path_rename = mp3_path.replaceAll("@@.mp3", "_"+sysDate+"TEMP.mp3");
					}else {
						mp3_path_rename = mp3_path.replaceAll("##.mp3", "_"+sysDate+"TEMP.mp3");
					}
					cExam.writeLog("Creating TempMp3 File :"+mp3_path_rename);
					List<String> cmd = new ArrayList<String>();
					// The ffmpeg path is relative, so it resolves against the process working
					// directory.
					cmd.add("./cbt/lib/ffmpeg.exe");
					cmd.add("-loglevel");
					cmd.add("error");
					cmd.add("-y");
					cmd.add("-i");
					cmd.add(wav_path);
					cmd.add("-vn");
					cmd.add("-ar");
					cmd.add("44100");
					cmd.add("-ac");
					cmd.add("1");
					cmd.add("-ab");
					cmd.add("160k");
					cmd.add("-f");
					cmd.add("mp3");
					cmd.add(mp3_path_rename);
					ProcessBuilder pb = new ProcessBuilder(cmd);
					pb.redirectErrorStream(true);
					Process proc = pb.start();
					StringBuilder sbuf = new StringBuilder();
					BufferedReader buf = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					String s;
					while ((s = buf.readLine()) != null) {
						sbuf.append(s + "\r\n");
					}
					buf.close();
					int exitCode = proc.waitFor();
					cExam.writeLog("Completed Creating TempMp3 File :"+mp3_path_rename);
					return new ConvMP3CmdInfo(exitCode, sbuf.toString());
				}catch(IOException e){
					logException(e);
					return new ConvMP3CmdInfo(-1, e.getMessage());
				}catch(InterruptedException e){
					logException(e);
					return new ConvMP3CmdInfo(-1, e.getMessage());
				}catch(Throwable e){
					logException(e);
					return new ConvMP3CmdInfo(-1, e.getMessage());
				}
			}
		};
		taskConvMP3.setOnFailed(evt -> {
			if(this.taskConvMP3.getException() != null) logExceptionJS(taskConvMP3.getException());
		});
		// Runs on the JavaFX application thread. An earlier recorded merge failure stops this
		// question's merge and is reported as a FileMergeError.
		taskConvMP3.setOnSucceeded(evt -> {
			if(previousMergeError) {
				cExam.writeLog("Started New Thread SPKExamManage.previousMergeError" + previousMergeError );
				for (ThreadInfo threadInfo : errorThreadInfo.values()) {
					cExam.writeLog("Started New Thread SPKExamManage.previousMergeError" + previousMergeError + " : " +threadInfo.getLoginId() + " : "+ threadInfo.getBooklet_name()+":"+ threadInfo.getInerviewId());
					if(threadInfo.isErrorInExceution()) {
						break;
					}
				}
				logExceptionJS(new Throwable("FileMergeError : Exception In Previous Question File Merge"));
				return;
			}
			long timeMilli = 0;
			try{
				Date date = new Date();
				timeMilli = date.getTime();
			}catch(Exception e){
				cExam.writeLog(e);
			}
			// The name ends in _<epoch ms>, which merge threads compare to run in start order.
			// Example: MeargeFileThreadq_5_1000 goes before a thread ending in _1200.
			final String threadName = "MeargeFileThread" +  f.getName().replaceAll(".mp3", "").replaceAll("/", "") + "_" + (timeMilli);
			Thread mergeThread = 	new Thread( threadName ){
					public void run(){
						// The final mp3 path is mp3_path with both markers removed.
						String mainFileName = mp3_path.replaceAll("@@","").replaceAll("##","");
						cExam.writeLog("Started Thread For" + mainFileName);
						String appDir = CommonConstant.APPLICATION_DIRECTORY;
						String logRecordingDir = "/cbt/applog/tmprecording/";
						String mp3FileName = "";
						String parentDirPath = f.getParent(); 
						File appDirChk = new File(appDir+logRecordingDir);
						if(!appDirChk.exists()){
							 appDirChk.mkdirs();
						}
						
						if(f.getParent() != null) {
							mp3FileName = new File(mp3_path).getName();
						}
						else {
							mp3FileName=mp3_path;
						}
						
						cExam.writeLog("==> Checking mp3FileName"+mp3FileName);
						
						// Only "##" recordings are merged; for other names the thread only logs
						// its completion.
						if(mp3FileName.contains("##")){	
							// The creation time is parsed from the suffix of this thread's own
							// name.
							String[] currentThreadNameAndTime = Thread.currentThread().getName().split("_");
							long currThreadCreatedTime = Long.parseLong(currentThreadNameAndTime[currentThreadNameAndTime.length - 1]);
							// wait until no earlier merge thread is still running
							for(;;){
								// Counts live merge threads started earlier than this one; the
								// outer loop rescans without pausing until the count is 0, then
								// does one round of work and breaks.
								int i = 0;
								Set<Thread> threads = Thread.getAllStackTraces().keySet();
								for (Thread t : threads) {
									String name	 = t.getName();
									if(name.startsWith("MeargeFileThread")) {
										String[] threadNameTime = name.split("_");
										long threadCreatedTime = Long.parseLong(threadNameTime[threadNameTime.length - 1]);
										cExam.writeLog("thread namein for :"  + name  + " created time: " +threadCreatedTime + "  currThreadCreatedTime : "+currThreadCreatedTime);
										if(threadCreatedTime < currThreadCreatedTime) {
											i++;
											cExam.writeLog("in the if value of i"+i);
										}
									}
								}
								// No earlier merge thread remains, so the question folder is
								// listed and its pieces are gathered sorted by name, which fixes
								// the join order.
								if(i == 0){
									File files[] = new File(parentDirPath).listFiles();
									SortedSet<String> fileset = new TreeSet<String>();
									// Pieces match by substring on the mp3 name without extension,
									// slashes and "##": q_5##.mp3 matches q_5_<stamp>TEMP.mp3 and
									// any other name containing q_5.
									String mp3FileNameWithoutExt = mp3FileName.replaceAll(".mp3", "").replaceAll("/", "");
									mp3FileNameWithoutExt = mp3FileNameWithoutExt.replaceAll("##", "");
									for (File file : files) {
										if (file.isFile()) {
											String tempFileName = file.getName(); 
											cExam.writeLog("$tempFileName:" + tempFileName + ": tempFileName.contains(mp3FileNameWithoutExt)" + tempFileName.contains(mp3FileNameWithoutExt)+":mp3FileNameWithoutExt:" + mp3FileNameWithoutExt);
											if (tempFileName.contains(mp3FileNameWithoutExt)) {
												fileset.add(file.getName());
											}
										}
									}
									cExam.writeLog("=========>fileset "+ fileset);
									String[] fileNameArray = fileset.toArray(new String[fileset.size()]);
									// Two or more pieces are joined; a single piece is renamed
									// instead.
									if(fileset.size() > 1){ 
										cExam.writeLog("Started File Merge For :" +mainFileName + ":: Total Recording Files Are :"+fileset.size());
										// The concat input alternates pieces with
										// public/spkexam/recording<n>.mp3: pieces a, b and c give
										// dir/a|app/cbt/public/spkexam/recording1.mp3|dir/b|app/cbt/public/spkexam/recording2.mp3|dir/c.
										String inputFiles = parentDirPath+ "/" +fileNameArray[0];
											for(int fileCnt = 1; fileCnt < fileNameArray.length; fileCnt++){
												inputFiles =inputFiles + "|" +appDir+"/cbt/public/spkexam/recording"+fileCnt+".mp3";
												inputFiles =inputFiles + "|" +parentDirPath+ "/" +fileNameArray[fileCnt];
											}
										cExam.writeLog("Input TempRecording Files Are :"+inputFiles);
										String meargedFileName = mp3_path.replaceAll("##", "");
										File meargedFile = new File(meargedFileName); 
										// Up to three ffmpeg attempts one second apart, where a
										// non-zero exit counts as failure; after success the
										// merged file is encrypted. After the third failure the
										// error is recorded and the flow still reaches the archive
										// step.
										for(int execCnt = 0 ; execCnt < 3;execCnt++){
											try{
												cExam.writeLog("Concating TempMp3 File :"+meargedFileName);
												// This string is only logged; the ProcessBuilder
												// below passes the same options as separate
												// arguments.
												StringBuffer cmdForConcat = new StringBuffer();
												cmdForConcat.append(CommonConstant.APPLICATION_DIRECTORY+"/cbt/lib/ffmpeg.exe");
												cmdForConcat.append(" -y -i");
												cmdForConcat.append(" "+"\"concat:"+inputFiles+"\"");
												cmdForConcat.append(" -c copy");
												cmdForConcat.append(" -ar 44100");
												cmdForConcat.append(" -ab 160k");
												cmdForConcat.append(" -acodec mp3 ");
												cmdForConcat.append(meargedFileName);
												cExam.writeLog("CMD :"+cmdForConcat);
												ProcessBuilder pb = new ProcessBuilder(
														CommonConstant.APPLICATION_DIRECTORY+"/cbt/lib/ffmpeg.exe"
														,"-y","-i","\"concat:"+inputFiles+"\""
														, "-c","copy","-ar","44100","-ab","160k"
														, "-acodec","mp3"
														,meargedFileName);
												pb.redirectErrorStream(true);
												Process proc = pb.start();
												StringBuilder sbuf = new StringBuilder();
												BufferedReader buf = new BufferedReader(new InputStreamReader(proc.getInputStream()));
												String s;
												while ((s = buf.readLine()) != null) {
													sbuf.append(s + "\r\n");
												}
												buf.close();
												int exitCode = proc.waitFor();
												if(exitCode != 0) throw new Exception("ffmpeg exit code " + exitCode + ": " + sbuf);
												 // Merge Completed Encrypt Merged File
												 	cExam.writeLog("Stating encryption of final data file after merging :" + meargedFileName);
													cExam.encryptMP3File(meargedFileName);
													cExam.writeLog("Completed encryption of final data file after merging :" + meargedFileName);
												cExam.writeLog("Completed Concating TempMp3 File :"+meargedFileName);
												break;
											}catch(Exception e){
												cExam.writeLog("Exception while concating File For"+mainFileName +".Exception Is : "+e);
												logException(e);
												if(execCnt >= 2){
													// Marking the shared failure makes later conversions
													// and merge checks report it to the page.
													previousMergeError = true;
													ThreadInfo threadInfo = null;
													if(!errorThreadInfo.containsKey("MeargeFileThread" +  f.getName().replaceAll(".mp3", "").replaceAll("/", ""))){
														threadInfo =  new ThreadInfo(login_id, interview_id, curTestSetId, true, apply_id, year, kaiji);
														errorThreadInfo.put("MeargeFileThread" +  f.getName().replaceAll(".mp3", "").replaceAll("/", ""), threadInfo);
														cExam.writeLog("===========> errorThreadInfo "+ errorThreadInfo);
													}
													 saveThreadState(threadInfo);
													break;
												}
												try {
													cExam.writeLog("Waiting for 1 second before next attempt For"+meargedFileName);
													Thread.sleep(1000);
												} catch (InterruptedException e2) {
													cExam.writeLog("Exception In Wait For 1 second before next attempt "+e2);
												}
											}
										}
										cExam.writeLog("Completed File Merge For"+mainFileName);
										cExam.writeLog("Starting To Move Temp Recording File Into AppLog For:"+ mainFileName);
										File source = new File(mp3_path);
										// Archive step, up to three tries: only when the merged
										// file exists are the pieces encrypted and moved to
										// tmprecording under getTempFileName, and the status
										// saved; otherwise the try fails and is repeated.
										for(int moveAttempt = 0; moveAttempt < 3; moveAttempt++){
											try{
												if(meargedFile.exists()){
													for(int fileIndex = 0; fileIndex < fileNameArray.length; fileIndex++){
														cExam.writeLog("Starting encryption of tempory data files before mobing to applog :" + parentDirPath+ "/" +fileNameArray[fileIndex]);
														cExam.encryptMP3File(parentDirPath+ "/" +fileNameArray[fileIndex]);
														cExam.writeLog("Completed encryption of tempory data files before mobing to applog :" + parentDirPath+ "/" +fileNameArray[fileIndex]);
														File tmpFile = new File(parentDirPath+ "/" +fileNameArray[fileIndex]);
														
														if(tmpFile.exists()){
															cExam.writeLog(tmpFile.getName() + " Started to Moved App Log");
															tmpFile.renameTo(new File(appDir + logRecordingDir+getTempFileName(tmpFile)));
															cExam.writeLog("Completed File Move");
														}
													}
													cExam.writeLog("Completed To Move All Temp Recording File Into AppLog For:"+ mainFileName);
													// A status is saved only when the interview has a
													// part_num. The flags pick the code:
													// infoLevelErrorFlag with altCtrlCFlag gives S102
													// with element NA, infoLevelErrorFlag alone gives
													// S103 with the element id, and neither gives S011
													// with NA. Example: interview 4, part 2 and no flags
													// save "4-NA-2" with S011.
													String part_num = getElementPartNum(currentInterviewId,login_id);
													
													if(part_num!=null) {
													String interviewElementPart = null;
													cExam.writeLog("In the if() of sendAnswerMerge status to server.");
													
													if(infoLevelErrorFlag) {
														if (altCtrlCFlag) {
																interviewElementPart = 	currentInterviewId + "-" + "NA" + "-" + part_num;
																saveExamStatus(login_id, curTestSetId, year, kaiji,interviewElementPart, "S102","false");
														}
														else {
															interviewElementPart = 	currentInterviewId + "-" + currentElementId + "-" +part_num ;
															saveExamStatus(login_id, curTestSetId, year, kaiji,interviewElementPart, "S103","true");
														}
													}
													else {
													interviewElementPart = 	currentInterviewId + "-" + "NA" + "-"+ part_num;
													saveExamStatus(login_id, curTestSetId, year, kaiji,interviewElementPart, "S011","false");
													}
													altCtrlCFlag = false;
													infoLevelErrorFlag = false;
													}
													cExam.writeLog("<>>>>>>>>>>>>>>>>>>>>>>>>>>currentInterviewId : "+currentInterviewId);
													cExam.writeLog("<>>>>>>>>>>>>>>>>>>>>>>>>>>login_id : " +login_id);
													cExam.encryptWavFile(currentInterviewId, login_id);
													break;
												}else{
													cExam.writeLog("Recording Files Are not merged. No merged file present.");
													throw new Exception("Recording Files Are not merged");
												}
											}catch(Exception e){
												logException(e);
												cExam.writeLog("Exception in Recording File Copy to AppLog/temprecordings:" + source.toPath()+"Its Attempt :"+(moveAttempt+1));
												if(moveAttempt >= 2){
													previousMergeError = true;
													// The merge loop may already have put this entry.
													ThreadInfo threadInfo = errorThreadInfo.get("MeargeFileThread" +  f.getName().replaceAll(".mp3", "").replaceAll("/", ""));
													if(!errorThreadInfo.containsKey("MeargeFileThread" +  f.getName().replaceAll(".mp3", "").replaceAll("/", ""))){
														threadInfo =  new ThreadInfo(login_id, interview_id, curTestSetId, true, apply_id, year, kaiji);
														errorThreadInfo.put("MeargeFileThread" +  f.getName().replaceAll(".mp3", "").replaceAll("/", ""), threadInfo);
														cExam.writeLog("===========> errorThreadInfo "+ errorThreadInfo);
													}
													saveThreadState(threadInfo);
													break;
												}
												try {
													cExam.writeLog("Waiting for 1 second before next attempt For"+source.toPath());
													Thread.sleep(1000);
												} catch (InterruptedException e2) {
													cExam.writeLog("Exception In Wait For 1 second before next attempt "+e2);
												}
											}
										}
										break;
									}else{
										// One piece or none: up to three tries to rename it to the
										// final name, encrypt it, copy it into tmprecording
										// without TEMP, and save the same status as the merge
										// path. The third failure records the error and ends the
										// thread.
										for(int execCnt = 0 ; execCnt < 3;execCnt++){
											try{
												cExam.writeLog("Single Recording File. No need to merge.");
												cExam.writeLog("Starting File Creation For:"+mainFileName);
												String fileName = "";
												String previousFileName = "";
												if(fileset.size() > 0){
													cExam.writeLog("Starting fileset:"+fileset);
													previousFileName = fileNameArray[0].replaceAll("TEMP","");
													fileName = parentDirPath+ "/" +fileNameArray[0];
												}
												File newlyCreatedFile = new File(mp3_path.replaceAll("##", ""));
												new File(fileName).renameTo(newlyCreatedFile);
												cExam.writeLog("newlyCreatedFile:"+newlyCreatedFile.getParent()+"/"+newlyCreatedFile.getName()+" :: previousFileName:"+previousFileName);
												cExam.writeLog("Completed File Creation For:"+mainFileName);
												cExam.writeLog("Starting encryption of single recorded data file :"+mainFileName);
												cExam.encryptMP3File(mainFileName);
												cExam.writeLog("Completed encryption of single recorded data file :"+mainFileName);
												cExam.writeLog("Starting To Move Temp Recording File Into AppLog For:"+ mainFileName);
											
												Path mainRecordedFile = Paths.get(newlyCreatedFile.getParent()+"/"+newlyCreatedFile.getName());								
												Path os = Paths.get(appDir + logRecordingDir+previousFileName);
												// Files.copy throws when the target already exists,
												// which fails this attempt.
												Files.copy(mainRecordedFile, os);
												cExam.writeLog("Completed To Move Temp Recording File Into AppLog For:"+ mainFileName);
												cExam.writeLog("getElementPartNum interview_id:>>>>>>>>>>>>>>"+ interview_id);
												String part_num = getElementPartNum(currentInterviewId,login_id);
												
												if(part_num!=null) {
												String interviewElementPart = null;
												cExam.writeLog("In the if() of sendAnswerMerge status to server.");
												
												if(infoLevelErrorFlag) {
													if (altCtrlCFlag) {
														interviewElementPart = 	currentInterviewId + "-" + "NA" + "-"+ part_num ;
														saveExamStatus(login_id, curTestSetId, year, kaiji,interviewElementPart, "S102","false");
													}
													else {
														interviewElementPart = 	currentInterviewId + "-" + currentElementId + "-" + part_num;
														saveExamStatus(login_id, curTestSetId, year, kaiji,interviewElementPart, "S103","true");
													}
												}
												else {
												interviewElementPart = 	currentInterviewId + "-" + "NA" + "-" +part_num;
												saveExamStatus(login_id, curTestSetId, year, kaiji,interviewElementPart, "S011","false");
												}
												altCtrlCFlag = false;
												infoLevelErrorFlag = false;
												}
												cExam.writeLog("<>>>>>>>>>>>>>>>>>>>>>>>>>>currentInterviewId : "+currentInterviewId);
												cExam.writeLog("<>>>>>>>>>>>>>>>>>>>>>>>>>>login_id : " +login_id);
												cExam.encryptWavFile(currentInterviewId, login_id);
													break;
											}catch(Exception e){
												cExam.writeLog("Exception in Recording File Creation Or Copy To App Log:"+ fileNameArray[0]+".Attempt Count:"+(execCnt+1));
												logException(e);
												if(execCnt >= 2){
													ThreadInfo threadInfo = null;
													if(!errorThreadInfo.containsKey("MeargeFileThread" +  f.getName().replaceAll(".mp3", "").replaceAll("/", ""))){
														threadInfo =  new ThreadInfo(login_id, interview_id, curTestSetId, true, apply_id, year, kaiji);
														errorThreadInfo.put("MeargeFileThread" +  f.getName().replaceAll(".mp3", "").replaceAll("/", ""), threadInfo);
														cExam.writeLog("===========> errorThreadInfo "+ errorThreadInfo);
													}
													saveThreadState(threadInfo);
													previousMergeError = true;
													cExam.writeLog("Exception in Recording File Copy For:" + previousMergeError);
													return;
												}
												try {
													cExam.writeLog("Waiting for 1 second before next attempt For"+fileNameArray[0]);
													Thread.sleep(1000);
												} catch (InterruptedException e2) {
													cExam.writeLog("Exception In Wait For 1 second before next attempt "+e2);
												}
											}
										}
										break;
									}	
								}
							}
						}
					cExam.writeLog("Completed Thread For"+mainFileName);
				}	
			};
			// Kept so sendStatusInfoErrorButContinue can tell whether the latest merge is still
			// running.
			mergeThread.start();
			infoLevelErrorMergeThread = mergeThread;
		});
		// Queued behind any mic check or recording still occupying the executor.
		executor.submit(taskConvMP3);
	}
	
	
	/**
	 * True while the conversion is unfinished, that is READY, SCHEDULED or RUNNING; false when
	 * none was started.
	 */
	public boolean isConvertingMP3(){
		if(taskConvMP3 == null){
			cExam.writeLog("isConvertingMP3 null");
			return false;
		}
		return
			taskConvMP3.getState() == Worker.State.SUCCEEDED ||
			taskConvMP3.getState() == Worker.State.CANCELLED ||
			taskConvMP3.getState() == Worker.State.FAILED ?  false : true;
	}
	
	/**
	 * Returns the part_num of the last detail entry whose interview_id matches, or null when the
	 * state or the entry is missing or loading throws.
	 */
	public String getElementPartNum(String interview_id, String login_id){
		String partNum = null;
	try {
		    cExam.writeLog("getElementPartNum from state file START"+ login_id);
			SPKExamTestState ts = cExam.loadTestState(login_id);
		if (ts != null) {
			for(HashMap<String,String> interview : ts.detail){
				String iid = interview.get("interview_id");
				if (iid.equals(interview_id)) {
					partNum = interview.get("part_num");
				}
			}
		}else {
			cExam.writeLog("Failed to get getElementPartNum from state file : " + login_id); 
		}

		} catch (Throwable e) {
			cExam.writeLog(" getElementPartNum from state file exception :" + e);
			logException(e);
		}
		cExam.writeLog("getElementPartNum from state file END is :" + partNum);
		return partNum;
	}
	
	/**
	 * Exit code of the conversion, or -1 when none was started; non-empty ffmpeg output is also
	 * stored as exception data and logged.
	 */
	public int getConvMP3Result(){
		if(taskConvMP3 == null) return -1;
		
		ConvMP3CmdInfo result = taskConvMP3.getValue();
		if(result.errLog.length() > 0) {
			cExam.setExeptionData("ffmpeg", result.errLog);
			cExam.writeLog("ffmpeg: "+ result.errLog);
		}
		return result.exitValue;
	}

	/**
	 * Length in bytes, which File.length reports as 0 for a missing file.
	 */
	public long getFileSize(String path){
		try{
			File f = new File(path);
			return f.length();
		}catch(Throwable e){
			logExceptionJS(e);
			return -1;
		}
	}
	
	/**
	 * Exit code and the combined output text, or the exception message, of one ffmpeg run.
	 */
	protected class ConvMP3CmdInfo{
		public int exitValue;
		public String errLog;
		public ConvMP3CmdInfo(int _exitValue, String _errLog){
			exitValue = _exitValue;
			errLog = _errLog;
		}
	}
	



	/**
	 * Stores the answer on every detail entry of the current exam whose interview_id matches, then
	 * saves the state.
	 */
	public void setYesNoTypeAnswerJson(String interviewId, String answer) {
		SPKExamTestState ts = cExam.loadTestState(cExam.currExamId);

		ArrayList<HashMap<String, String>> detail = ts.detail;
		for (HashMap<String, String> m : detail) {			
			Object interviewIdObj = m.get("interview_id");
			if (interviewIdObj.equals(interviewId)) {
				
				m.put("answer", answer);
			}
		}
	
		cExam.saveTestState(ts);
	
	}


	/**
	 * Moves every file in testResults/spkexam whose name starts with mp3FileName minus ".mp3" into
	 * applog/tmprecording, renamed through getTempFileName; errors are only logged.
	 */
	public void  moveTempFileOnReload(String mp3FileName) {
		try {
			mp3FileName = mp3FileName.replaceAll(".mp3", "");
			cExam.writeLog("MicMute Error Popup Reload Button click.Moving TempRecording Files to /applog/tmprecording" + mp3FileName );
			String resultFolderPath = CommonConstant.APPLICATION_DIRECTORY + "/cbt/testResults/" + "spkexam/";
			String tempRecDir = CommonConstant.APPLICATION_DIRECTORY + "/cbt/applog/tmprecording/";
			File file[] = new File(resultFolderPath).listFiles();
			for (File tempFile : file) {
				if(tempFile.isFile()){
					String tempFileName = tempFile.getName();
					cExam.writeLog("tempFileName::"+tempFileName);
					if(tempFileName.startsWith(mp3FileName)){
						cExam.writeLog(tempFileName + " Started to Moved App Log");
						tempFile.renameTo(new File(tempRecDir + getTempFileName(tempFile)));
						cExam.writeLog("Completed File Move");
					}
				}
			}
			cExam.writeLog("MicMute Error Popup Reload Button click.Completed Moving TempRecording Files to /applog/tmprecording");
		}catch(Exception ex) {
			cExam.writeLog("MicMute Error Popup Reload Button click. Failed to move temp recording files to /applog/tmprecording/ forlder."+"Exception:" +ex);
		}

	}
/**
 * Lets the state object tidy its temp-file data and saves the result; without state only a log
 * line is written.
 */
public void normalizeTempFiles(String login_id) {
	SPKExamTestState ts = cExam.loadTestState(login_id);
	if(ts == null){
		cExam.writeLog("Failed to get normalizeTempFiles from state file : " + login_id);
	}else {
		ts.normalizeTempFiles(cExam);
		cExam.saveTestState(ts);
	}	
}

	public void validateLogin(final String login_id, String booklet_name, String interview_id, String apply_id,
			String year, String kaiji) {
		// Passes CommonConstant.KIND[1] as the kind.
		validateLoginOfKind(CommonConstant.KIND[1], login_id, booklet_name, interview_id, apply_id, year, kaiji);
	}

	// Not an overload of validateLogin: the page's bridge cannot tell overloads apart.
	public void validateLoginOfKind(final Integer kind, final String login_id, String booklet_name, String interview_id, String apply_id,
			String year, String kaiji) {

		// Runs at most once per exam: after the login API returns result 1, the completion notice
		// is sent and exam_completion_api_notification is saved, and later calls only log. The API
		// URL depends on cbtWindow.system_type being "ecbt" or "scbt"; any other value leaves it
		// empty.
		SPKExamTestState ts  = loadOrCreateTestState(login_id, booklet_name, apply_id, year, kaiji);
		if (ts == null) {
			cExam.writeLog("Failed to set resume interview id: %s %s", login_id, booklet_name);
			return;
		} 
			if(!ts.exam_completion_api_notification){
				cExam.writeLog("validateLogin start.");
				HashMap <String, Object> apiResponseMap = null;
				String login_api_url = "";
				if(cbtWindow.system_type.equals("ecbt")){
					// ecbt login api
					login_api_url = cExam.getConfig("loginApiUrlECBT");
				}else if(cbtWindow.system_type.equals("scbt")){
					login_api_url = cExam.getConfig("loginApiUrlSCBT");
					
				}
				cExam.writeLog("loginApiUrl: " + login_api_url);
				try {
					cExam.writeLog("LoginAPI Calling at the time of end exam start.");
					apiResponseMap = cExam.getUserInfo(cExam.currExamId,  "",  login_api_url, CommonConstant.KIND[1]);
					cExam.writeLog("LoginAPI apiResponseMap: " + apiResponseMap);
					cExam.writeLog("LoginAPI Calling at the time of end exam end.");
				} catch (Exception e) {
					   writeLog("LoginAPI Calling at the time of end exam. Exception cought.");
					   cExam.writeLog(e.toString());
				}
				// Result 0 is only logged, and a null response from a failed call skips both
				// checks.
				if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(0)){
					cExam.writeLog("Result Message Code: "+apiResponseMap.get("result_message_code")+" Result Message: "+apiResponseMap.get("result_message"));
				}
				if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(1)){
					cExam.writeLog("Start to set exam_completion_api_notification flag as true in state file");
					try {
						// The flag is saved only if the notice call returns normally; an exception
						// leaves it false, so the next call tries again.
						cExam.sendExamEndAndDataTrandNofification(cExam.currExamId,ts.booklet_name,"true",ts.data_trans_api_notification+"",ts.booklet_id);
						ts.exam_completion_api_notification = true;
						cExam.saveTestState(ts);
					} catch (Throwable e) {
						logExceptionJS(e);
					}
					cExam.writeLog("Completed to set exam_completion_api_notification flag as true in state file");
				}
				cExam.writeLog("validateLogin end.");
			}else
				cExam.writeLog("Already send exam_completion_api_notification.");
	}
	/**
	 * Archive name for a temp file: "aTEMP.mp3" becomes "a.mp3", and a name without TEMP gets
	 * "_<yyyyMMddHHmmss>" inserted before ".mp3".
	 */
	public String getTempFileName(File tempFile){
 			String destFileName = tempFile.getName();
 			if(destFileName.contains("TEMP")){
 				destFileName = destFileName.replaceAll("TEMP","");
 			}else{
 				String sysDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
 				destFileName = destFileName.replaceAll(".mp3", "_"+sysDate+".mp3");
 			}
 			return destFileName;
 	}

 	
 	/**
 	 * Saves S101 while the latest merge thread is alive and S102 otherwise, for the given
 	 * interview-element-part.
 	 */
 	public void sendStatusInfoErrorButContinue (String loginId, String bookletName, 
 			String year, String kaiji, String interviewElementPart) {
 		cExam.writeLog ("send status based on merge complete or not: sendStatusInfoErrorButContinue() start"+interviewElementPart);
 		if((infoLevelErrorMergeThread != null)&&infoLevelErrorMergeThread.isAlive()) {
 			saveExamStatus(loginId, bookletName, year, kaiji,interviewElementPart, "S101","true");
 		}
 		else {
 			saveExamStatus(loginId, bookletName, year, kaiji,interviewElementPart, "S102","false");
 		}
 		cExam.writeLog ("send status based on merge complete or not:  sendStatusInfoErrorButContinue end"+interviewElementPart);
 	}
 	
	/**
	 * True when no thread named MeargeFileThread* is alive. A recorded merge error is first raised
	 * to the page, and the count still follows; any exception is reported and gives false.
	 */
	public boolean isMeargingCompleted() {
		try {
			cExam.writeLog("Started Merge Thread Check Function" + previousMergeError);
			if(previousMergeError) {
				for (ThreadInfo threadInfo : errorThreadInfo.values()) {
					if(threadInfo.isErrorInExceution()) {
						cExam.writeLog("Error In Thread, Back TO After Page:"+threadInfo.getInerviewId());
						break;
					}
				}
				logExceptionJS(new Throwable("FileMergeError : Exception Occure In Previous Question File Merge"));
			}
			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			int threadCnt = 0; 
			for (Thread t : threads) {
				String name	 = t.getName();
				if(name.startsWith("MeargeFileThread")) {
					threadCnt++;
				}
			}
			cExam.writeLog("Completed Merge Thread Check Function.Total Active Threads :" + threadCnt);
			if(threadCnt > 0) {
				return false;
			}	
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			cExam.writeLog("Exception in cheking merge thread completion before end exam:"+ e);
			logExceptionJS(new Throwable("FileMergeError : Exception Occure In Previous Question File Merge"));
		}
		return false;
	}
	/**
	 * Raises a FileMergeError on the page when a merge has failed, and returns that flag.
	 */
	public boolean isMeargeException() {
		cExam.writeLog("==>Is Exception in File Merege? :"+previousMergeError);
		if(previousMergeError) {
			for (ThreadInfo threadInfo : errorThreadInfo.values()) {
				if(threadInfo.isErrorInExceution()) {
					break;
				}
			}
			logExceptionJS(new Throwable("FileMergeError : Exception In Previous Question File Merge"));
		}
		return previousMergeError;
	}

	/**
	 * Maximum replay clicks from replayButtonClickCount; a missing, empty or unparsable value
	 * gives 0.
	 */
	public Integer getReplayButtonMaxClickCount() {
		cExam.writeLog("Start fetching ReplayButtonMaxClickCount From Conf");
		Integer maxCount = 0;
		try {
			String count = cExam.getConfig("replayButtonClickCount");
			if(count != null && !count.equals("")) {
				maxCount = Integer.parseInt(count);
			}
			cExam.writeLog("Completed fetching ReplayButtonMaxClickCount From Conf. Count is : "+count);
		} catch (Exception e) {
			cExam.writeLog("Exception while fetching ReplayButtonMaxClickCount From Conf. Exception is "+ e);
			
		}
		return maxCount;
	}
	
	
	 /**
	  * Uploads the termstate recording with status T014 and reads sr_check_mp3_file_name only when
	  * it runs, so getTermStateFileName must have set it first.
	  */
	 class SendSRCheckMp3Thread extends Thread {
        private String tName;
        private SPKExamManage baseExam;
        public SendSRCheckMp3Thread(String pName, SPKExamManage spkExamManage) {
            tName = pName;
            baseExam = spkExamManage;
        }
        
        public void run() {
        	try {
	        		baseExam.termStateLogWrite("Send SR check file thread Start");
	        		String fname = sr_check_mp3_file_name;
	        		sendSRCheckStatus("T014",fname);
	        		baseExam.termStateLogWrite("Send SR check file thread End");
        	}catch(Exception e) {
        		baseExam.termStateLogWrite("Exception in SendSRCheckMp3Thread" + e);
        	}
        }
	 }
	 
	/**
	 * Writes one text part's headers, a blank line and the value; writeBytes keeps only the low
	 * byte of each char, so only characters below 256 pass unchanged.
	 */
	protected void writeFormParam(DataOutputStream out_, String name, String val) throws IOException {
		out_.writeBytes( "Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		out_.writeBytes( "Content-Type: text/plain\r\n\r\n");
		out_.writeBytes(val);
		out_.writeBytes( "\r\n");
	}
	
	
	/**
	 * Synchronized because merge threads can fail at the same time. Moves the resume position back
	 * only for the smallest failed interview so far: failures 5, then 3, then 7 set 5, then 3, and
	 * leave 3. Interview ids must parse as long.
	 */
	public synchronized void saveThreadState(ThreadInfo threadInfo) {
		if(latestThreadStateInFile == 0L || latestThreadStateInFile > Long.parseLong(threadInfo.getInerviewId())){
			latestThreadStateInFile = Long.parseLong(threadInfo.getInerviewId());
			cExam.setResumePos(threadInfo.getLoginId(), threadInfo.getInerviewId());
			setAnsweredInterviewId(threadInfo.getLoginId(), threadInfo.getBooklet_name(), threadInfo.getInerviewId(), threadInfo.getApplyId(), threadInfo.getYear(), threadInfo.getKaiji());
		} 
	}

	/**
	 * User agent of the web engine, or empty on error.
	 */
	public String getUserAgent () {
		String userAgent = "";
		try {
			userAgent = cExam.engine.getUserAgent();
		}catch(Exception e) {
			cExam.writeLog("Exception while geting UserAgent Information.");
		}
		return userAgent;
	}
	
	/**
	 * Minimum view size as rounded width*height, for example 1024*768; empty on error.
	 */
	public String getDisplay () {
		String display = "";
		try {
			display = Math.round(cExam.view.getMinWidth())+"*"+Math.round(cExam.view.getMinHeight()) ;
		}catch(Exception e) {
			cExam.writeLog("Exception while geting Display Information For TermState page.");
		}
		return display;
	}
	
	public String getSystemType () {
		// System type with surrounding whitespace removed.
		return cbtWindow.system_type.trim();
	}
	
	/**
	 * Fetch date in given format.
	 * 
	 * @param format
	 *            date format to string
	 * @return string of date
	 */
	public String getDateStr(String format) {
		Calendar now = Calendar.getInstance();
		DateFormat logFormat = new SimpleDateFormat(format);
		return logFormat.format(now.getTime());
	}
	
	/**
	 * Create log file under Applog/ folder. prefix name is "SRCheckLog_" and post
	 * fix date like "SRCheckLog_yyyyMMdd.log"
	 * 
	 * @param message
	 *            text which needs to be write on file
	 */
	public void termStateLogWrite(String message) {
		// Appends one timestamped line to applog/SRCheckLog_<yyyyMMdd>.log, reusing the first file
		// whose name contains that text and creating it otherwise. mkdir makes only the last
		// folder level, and write errors go to the host log.
		String logPath = cExam.appDir + "/cbt/applog/";
		final File file = new File(logPath);
		if (!file.exists())
			file.mkdir();
		FileWriter writer = null;
		try {
			File root = new File(logPath);
			FilenameFilter containsStr = (directory, name) -> name
					.contains("SRCheckLog_" + getDateStr("yyyyMMdd") + ".log");
			File[] files = root.listFiles(containsStr);
			File fout;
			if (files.length == 0) {
				fout = new File(logPath + "SRCheckLog_" + getDateStr("yyyyMMdd") + ".log");
			} else {
				fout = files[0];
			}
			writer = new FileWriter(fout, true);
			writer.write(getDateStr("yyyy-MM-dd HH-mm-ss.SSS Z ") + message + "\n");
		} catch (IOException e) {
			cExam.writeLog("Exception while creating SRCheckLog file." + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					cExam.writeLog("Exception while creating SRCheckLog file." + e);
				}
			}
		}
	}	
}
